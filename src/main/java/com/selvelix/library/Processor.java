package com.selvelix.library;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Turns an HTTP response of the LaaS REST API into a {@link KeyValueBean}.
 */
interface Processor {

	/**
	 * Implementations return the answer's key and data as one bean.
	 */
	KeyValueBean process(CloseableHttpResponse response);
}
