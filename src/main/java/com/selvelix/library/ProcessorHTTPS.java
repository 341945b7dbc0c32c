package com.selvelix.library;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Processes the answers of the LaaS REST API: the login answer gives key 101 with the API key,
 * any other 2xx answer (the descriptor) key 104, a redirect key 109 with its Location.
 * Errors are printed and give their HTTP status as key, which no state handles.
 */
class ProcessorHTTPS implements Processor {

	@Override
	public KeyValueBean process(CloseableHttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		try {
			// A missing entity reads as an empty body. An empty 2xx body becomes an empty object
			// and so gives key 104.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			if (status >= 200 && status < 300) {
				JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
				// Any 2xx body holding apiKey counts as the login answer, whatever the request
				// was.
				if (json.has("apiKey")) return new KeyValueBean(101, json.getString("apiKey"));
				return new KeyValueBean(104, json);
			}
			Header location = response.getFirstHeader("Location");
			// A 3xx without a Location header falls through to the error print.
			if (status >= 300 && status < 400 && location != null) {
				return new KeyValueBean(109, location.getValue());
			}
			if (status == 401) {
				System.err.println("Unauthorized: wrong username or password (HTTP 401)");
			} else {
				System.err.println("Error from LaaS REST API: HTTP " + status + " " + body);
			}
		} catch (IOException e) {
			System.err.println("Error while reading HTTP response, see stacktrace for details");
			e.printStackTrace();
		}
		// Errors, and any response whose body can't be read, even a 2xx one, give their status
		// with a null value.
		return new KeyValueBean(status, null);
	}
}
