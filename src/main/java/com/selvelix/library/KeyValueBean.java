package com.selvelix.library;

/**
 * A processed message: its key says what happened (101 API key, 102 UUID, 103 session started,
 * 104 descriptor accepted, 105 action, 106 stats, 108 logout, 109 redirect), the value carries its data.
 */
class KeyValueBean {

	/**
	 * Besides the listed keys, a failed REST answer puts its HTTP status here.
	 */
	private int key;
	private Object value;

	public KeyValueBean(int key, Object value) {
		this.key = key;
		this.value = value;
	}

	public int getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
