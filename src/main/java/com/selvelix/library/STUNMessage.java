package com.selvelix.library;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A STUN message (RFC 5389): a 20-byte header (type, length, magic cookie, transaction id)
 * followed by type-length-value attributes, each padded to a multiple of 4 bytes.
 */
class STUNMessage {

	/**
	 * The magic cookie sits in bytes 4 to 7 of every message. Reading rejects any message without
	 * it.
	 */
	protected static final int MAGIC_COOKIE = 0x2112A442;
	private static final SecureRandom random = new SecureRandom();
	/**
	 * The last message read from bytes, whose attributes {@link #getAttribute(int)} gives.
	 */
	private static volatile STUNMessage lastReceived;

	private int type;
	private byte[] transactionId;
	/**
	 * Insertion order is kept, so getBytes writes attributes in the order they were added. A
	 * repeated type keeps only its last value.
	 */
	private Map<Integer, byte[]> attributes = new LinkedHashMap<Integer, byte[]>();

	/**
	 * A new message with a fresh transaction id when <code>transactionId</code> is null.
	 */
	protected STUNMessage(int type, byte[] transactionId) {
		this.type = type;
		if (transactionId == null) {
			transactionId = new byte[12];
			// A new transaction id is 12 random bytes from SecureRandom.
			random.nextBytes(transactionId);
		}
		this.transactionId = transactionId;
	}

	/**
	 * Reads a received message, which becomes the last message received.
	 * @throws IllegalArgumentException if the bytes are no STUN message
	 */
	protected STUNMessage(byte[] data, int length) {
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
		// Rejects data under 20 bytes, a wrong cookie, or a length field that disagrees. A message
		// with 8 attribute bytes must be exactly 28 bytes long.
		if (length < 20 || buffer.getInt(4) != MAGIC_COOKIE || (buffer.getShort(2) & 0xFFFF) + 20 != length) {
			throw new IllegalArgumentException("not a STUN message (" + length + " bytes)");
		}
		// 0x3FFF keeps the 14 type bits and drops the top two.
		type = buffer.getShort() & 0x3FFF;
		buffer.position(8);
		transactionId = new byte[12];
		buffer.get(transactionId);
		// Fewer than 4 bytes left ends the reading. A value longer than the bytes left throws
		// BufferUnderflowException.
		while (buffer.remaining() >= 4) {
			int attributeType = buffer.getShort() & 0xFFFF;
			byte[] value = new byte[buffer.getShort() & 0xFFFF];
			buffer.get(value);
			// Skips padding: a 5-byte value is followed by 3 padding bytes.
			buffer.position(buffer.position() + (4 - value.length % 4) % 4);
			attributes.put(attributeType, value);
		}
		// Set only once the whole message has been read without error.
		lastReceived = this;
	}

	protected void addAttribute(int attributeType, byte[] value) {
		attributes.put(attributeType, value);
	}

	protected byte[] get(int attributeType) {
		return attributes.get(attributeType);
	}

	protected int getType() {
		return type;
	}

	protected byte[] getTransactionId() {
		return transactionId;
	}

	public byte[] getBytes() {
		int length = 0;
		for (byte[] value : attributes.values()) {
			// Each attribute takes a 4-byte header plus its value rounded up to 4 bytes: a 5-byte
			// value takes 12.
			length += 4 + (value.length + 3) / 4 * 4;
		}
		ByteBuffer buffer = ByteBuffer.allocate(20 + length);
		// The length field leaves out the 20-byte header, as the reading constructor expects.
		buffer.putShort((short) type).putShort((short) length).putInt(MAGIC_COOKIE).put(transactionId);
		for (Map.Entry<Integer, byte[]> attribute : attributes.entrySet()) {
			byte[] value = attribute.getValue();
			buffer.putShort(attribute.getKey().shortValue()).putShort((short) value.length).put(value);
			// Padding bytes stay zero, as allocate left them.
			buffer.position(buffer.position() + (4 - value.length % 4) % 4);
		}
		return buffer.array();
	}

	/**
	 * @return the value of the attribute in the last message received, or null
	 */
	protected static byte[] getAttribute(int attributeType) {
		STUNMessage message = lastReceived;
		// Reads the field once, so the check and the get use the same message.
		return message == null ? null : message.get(attributeType);
	}

	/**
	 * Joins fields, each behind its length in two bytes: the form of the arguments and stats attributes.
	 */
	protected static byte[] joinFields(byte[]... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] field : fields) {
			// The length goes out as two bytes, most significant first. A field longer than 65535
			// bytes keeps only the low 16 bits of its length.
			out.write(field.length >>> 8);
			out.write(field.length);
			out.writeBytes(field);
		}
		return out.toByteArray();
	}

	/**
	 * Reads the arguments attribute: name and raw value, one pair after the other.
	 * @return argument name to raw value, or null when there is no attribute
	 */
	protected static HashMap<String, byte[]> getActionArgs(byte[] attribute) {
		if (attribute == null) return null;
		HashMap<String, byte[]> args = new HashMap<String, byte[]>();
		ByteBuffer buffer = ByteBuffer.wrap(attribute);
		// A truncated pair throws BufferUnderflowException. A repeated name keeps its last value.
		while (buffer.hasRemaining()) {
			byte[] name = new byte[buffer.getShort() & 0xFFFF];
			buffer.get(name);
			byte[] value = new byte[buffer.getShort() & 0xFFFF];
			buffer.get(value);
			args.put(new String(name, StandardCharsets.UTF_8), value);
		}
		return args;
	}
}
