package com.selvelix.library;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

/**
 * Sends HTTP requests (GET, POST) to Laas web services REST API.
 *
 */
class SendHTTPS {

	private OnMessageProcessComplete listener;
	private Processor processor;

	public SendHTTPS(OnMessageProcessComplete listener){
		this.listener = listener;
	}

	/**
	 * This method sends a GET HTTP request to LaaS REST API. Uses Apache HttpClient libraries.
	 * @param obj This object should be a {@link URI}
	 */
	protected void send(Object obj) {
		// obj must be a URI; anything else throws ClassCastException before any request is made.
		URI uri = (URI)obj;
		CloseableHttpResponse response = null;

		// A new processor replaces the field on every call, so each response is parsed by its own
		// instance.
		processor = new ProcessorHTTPS();

		//Create request
		HttpGet request = new HttpGet(uri);

		//Set the request
		CloseableHttpClient conn = HttpClients.createDefault();
		try {
			response = conn.execute(request);
		} catch (IOException e1) {
			System.err.println("Error while sending HTTP message, see stacktrace for details");
			e1.printStackTrace();
			// The process exits on any I/O failure, so the line below only runs with a response in
			// hand.
			System.exit(-1);
		}
		
		listener.result(processor.process(response));
		HttpClientUtils.closeQuietly(conn);
	}

	/**
	 * This method sends a JSON descriptor equivalent to a POST request to LaaS REST API.
	 * @param obj This object should be an {@link Object} array of size 2.
	 * 			  the first element of the array should be of {@link URI} type and the 
	 * 			  second of {@link JSONObject} type.
	 */
	protected void sendDescriptor(Object[] obj) {

		CloseableHttpResponse response = null;
		CloseableHttpClient conn = null;
		try {
			processor = new ProcessorHTTPS();

			//Create request
			HttpPost post = new HttpPost((URI)obj[0]);

			//Set the request, header and request body
			conn = HttpClients.createDefault();
			JSONObject descriptor = (JSONObject)obj[1];
			StringEntity se = new StringEntity(descriptor.toString());
			post.setEntity(se);
			// The API key is read at send time, so it must already be set in the context.
			post.setHeader("X-Api-Key", SelvelixContext.getInstance().getApiKey());
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			//execute HTTP connection
			response = conn.execute(post);
		} catch (IOException e1) {
			System.err.println("Error while sending JSON descriptor, see stacktrace for details");
			e1.printStackTrace();
			System.exit(-1);
		}

		// The listener receives the result synchronously, on the calling thread.
		listener.result(processor.process(response));
		HttpClientUtils.closeQuietly(conn);

	}



}
