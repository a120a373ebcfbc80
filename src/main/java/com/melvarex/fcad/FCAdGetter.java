/*
 * Runs one HTTP GET on its own thread and hands the whole reply body, decoded as UTF-8, to its
 * listener. Every failure ends in onError, so each run makes one of the two calls.
 */
package com.melvarex.fcad;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the JSON of one ad on its own thread: GET <server URL>?id=<ad id>. The listener gets
 * onJSONReceived with the reply body, or onError for a reply other than 200 or any failure.
 */
public class FCAdGetter extends Thread {

	private String m_sAdID;
	private String m_sServerURL;
	private FCAdGetterListener m_oListener;

	public FCAdGetter(String a_sAdID, String a_sServerURL, FCAdGetterListener a_oListener) {
		m_sAdID = a_sAdID;
		m_sServerURL = a_sServerURL;
		m_oListener = a_oListener;
	}

	@Override
	public void run() {
		String sJSON = null;

		try {
			// The id is URL-encoded, so spaces or & stay inside the id parameter.
			URL oURL = new URL(m_sServerURL + "?id=" + URLEncoder.encode(m_sAdID, "UTF-8"));
			HttpURLConnection oConnection = (HttpURLConnection) oURL.openConnection();

			try {
				if (oConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream oStream = oConnection.getInputStream();
					ByteArrayOutputStream oBuffer = new ByteArrayOutputStream();
					// The body is read into memory in 4 KB chunks until the stream ends.
					byte[] aBytes = new byte[4096];
					int nRead;
					while ((nRead = oStream.read(aBytes)) != -1)
						oBuffer.write(aBytes, 0, nRead);
					oStream.close();
					sJSON = oBuffer.toString("UTF-8");
				}
			} finally {
				// disconnect runs whether the reply was 200 or not, and when reading fails.
				oConnection.disconnect();
			}
		} catch (Exception e) {
			sJSON = null;
		}

		// The listener is called outside the try, so its own exceptions are not taken for a
		// failed request.
		if (sJSON != null)
			m_oListener.onJSONReceived(sJSON);
		else
			m_oListener.onError();
	}
}
