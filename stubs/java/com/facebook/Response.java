/*
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x: the answer to one Graph
 * request, with the connection it came over, the JSON object it carried and the error, if any.
 */
package com.facebook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.facebook.model.GraphObject;

public class Response {

    /** Key under which an answer that is not a JSON object (e.g. "true") is wrapped. */
    public static final String NON_JSON_RESPONSE_PROPERTY = "FACEBOOK_NON_JSON_RESULT";

    private final Request request;
    private final HttpURLConnection connection;
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(Request request, HttpURLConnection connection, GraphObject graphObject,
            FacebookRequestError error) {
        this.request = request;
        this.connection = connection;
        this.graphObject = graphObject;
        this.error = error;
    }

    /** Reads the answer waiting on an opened connection. */
    static Response fromConnection(Request request, HttpURLConnection connection) {
        int status = FacebookRequestError.INVALID_HTTP_STATUS_CODE;
        try {
            status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = "";
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                body = out.toString("UTF-8");
            }
            Object value = new JSONTokener(body).nextValue();
            if (value instanceof JSONObject && ((JSONObject) value).has("error")) {
                return new Response(request, connection, null, FacebookRequestError
                        .fromGraphError(status, ((JSONObject) value).optJSONObject("error")));
            }
            if (status >= 400) {
                return new Response(request, connection, null,
                        new FacebookRequestError(status, FacebookRequestError.INVALID_ERROR_CODE,
                                null, body, null));
            }
            JSONObject json;
            if (value instanceof JSONObject) {
                json = (JSONObject) value;
            } else {
                json = new JSONObject();
                json.put(NON_JSON_RESPONSE_PROPERTY, value);
            }
            return new Response(request, connection, GraphObject.Factory.create(json), null);
        } catch (IOException e) {
            return new Response(request, connection, null, new FacebookRequestError(status,
                    FacebookRequestError.INVALID_ERROR_CODE, null, null, e));
        } catch (JSONException e) {
            return new Response(request, connection, null, new FacebookRequestError(status,
                    FacebookRequestError.INVALID_ERROR_CODE, null, null, e));
        }
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final GraphObject getGraphObject() {
        return graphObject;
    }

    public final HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "{Response: request: " + request + ", graphObject: " + graphObject + ", error: "
                + error + "}";
    }
}
