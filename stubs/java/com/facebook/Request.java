/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x: one Graph API call, sent
 * over HTTPS to https://graph.facebook.com/<graphPath> with its method, its parameters and the
 * session's access_token. GET and DELETE carry them in the query string; POST carries them as an
 * application/x-www-form-urlencoded body. Values are URL-encoded as UTF-8.
 */
package com.facebook;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.os.Bundle;

public class Request {

    private static final String GRAPH_URL_BASE = "https://graph.facebook.com";
    private static final String ACCESS_TOKEN_PARAM = "access_token";

    private final Session session;
    private final String graphPath;
    private HttpMethod httpMethod = HttpMethod.GET;
    private Bundle parameters = new Bundle();

    public Request(Session session, String graphPath) {
        this.session = session;
        this.graphPath = graphPath;
    }

    public final void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /** Sends the call on the calling thread and waits for its answer. */
    public final Response executeAndWait() {
        HttpURLConnection connection = null;
        try {
            String query = encodedParameters();
            String url = GRAPH_URL_BASE + "/" + graphPath;
            // Only the given parameters and access_token are sent; the SDK class also adds
            // sdk=android and format=json to every request.
            if (httpMethod != HttpMethod.POST && query.length() > 0) {
                url += "?" + query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod.name());
            connection.setRequestProperty("User-Agent", "FBAndroidSDK");
            // Here a POST sends a URL-encoded form body, whereas the SDK class writes its
            // parameters as multipart/form-data.
            if (httpMethod == HttpMethod.POST) {
                byte[] body = query.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
        } catch (IOException e) {
            return new Response(this, connection, null, new FacebookRequestError(
                    FacebookRequestError.INVALID_HTTP_STATUS_CODE,
                    FacebookRequestError.INVALID_ERROR_CODE, null, null, e));
        }
        return Response.fromConnection(this, connection);
    }

    private String encodedParameters() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            appendParameter(query, key, value == null ? "" : value.toString());
        }
        if (session != null && session.getAccessToken() != null) {
            appendParameter(query, ACCESS_TOKEN_PARAM, session.getAccessToken());
        }
        return query.toString();
    }

    private static void appendParameter(StringBuilder query, String key, String value)
            throws UnsupportedEncodingException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                .append(URLEncoder.encode(value, "UTF-8"));
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + graphPath + ", httpMethod: " + httpMethod
                + ", parameters: " + parameters + "}";
    }
}
