package com.selvelix.library;

// Holds a status type together with its encoded value
class StatusTypeValue {

	String type;
	byte[] value;

	protected StatusTypeValue(String typeStatus, byte[] valueStatus) {
		type = typeStatus;
		value = valueStatus;
	}

	protected String getType() {
		return type;
	}

	protected byte[] getValue() {
		return value;
	}

	/**
	 * Four for numeric, boolean and timestamp values; the encoded byte count for strings.
	 */
	protected int getValueLen() {
		return value.length;
	}
	
}
