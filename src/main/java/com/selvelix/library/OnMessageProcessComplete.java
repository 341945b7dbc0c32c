package com.selvelix.library;

/**
 * Listener of processed messages: each answer from Selvelix reaches it as a {@link KeyValueBean}.
 */
interface OnMessageProcessComplete {

	/**
	 * The bean's key tells which kind of answer its value carries.
	 */
	void result(KeyValueBean bean);
}
