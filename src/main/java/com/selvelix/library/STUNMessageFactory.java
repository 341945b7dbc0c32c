package com.selvelix.library;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.uuid.impl.UUIDUtil;

/**
 * Builds the STUN messages that the device sends to Selvelix. Holds the numbers of the
 * Selvelix methods and attributes.
 */
class STUNMessageFactory {

	// Message classes, added to a method number to give the message type
	protected static final int REQUEST = 0;
	/**
	 * A class is added to a method number to form the type: ACTION + SUCCESS = 4 + 256 = 260.
	 * ERROR (272) holds both class bits.
	 */
	protected static final int SUCCESS = 256;
	protected static final int ERROR = 272;

	// Methods
	protected static final int START_SESSION = 2;
	protected static final int KEEP_ALIVE = 3;
	protected static final int ACTION = 4;
	protected static final int STATS = 5;
	protected static final int EVENT = 6;
	protected static final int LOGOUT = 7;

	// Attributes
	protected static final int ERROR_CODE = 9;
	protected static final int USERNAME = 3088;
	protected static final int DEVICE_NAME = 3089;
	protected static final int NAME = 3090;
	protected static final int UUID = 3091;
	protected static final int NEW_DEVICE = 3092;
	protected static final int STATS_VALUES = 3093;
	protected static final int PAYLOAD = 3096;
	protected static final int ARGUMENTS = 3097;

	private static final STUNMessageFactory factory = new STUNMessageFactory();

	protected static STUNMessageFactory getFactory() {
		return factory;
	}

	/**
	 * @param uuid the device's 16 UUID bytes, or null when it has none yet
	 * @param newDevice true asks Selvelix for a new UUID
	 */
	protected STUNMessage getStartSessionMessage(String username, String devName, byte[] uuid, boolean newDevice) {
		STUNMessage message = request(START_SESSION, username, null);
		// A null device name throws in utf8.
		message.addAttribute(DEVICE_NAME, utf8(devName));
		if (uuid != null) message.addAttribute(UUID, uuid);
		// The flag goes out as four big-endian bytes, 1 or 0.
		message.addAttribute(NEW_DEVICE, ByteMan.integer32ToBytes(newDevice ? 1 : 0));
		return message;
	}

	protected STUNMessage getKeepAliveMessage(String username, String uuid) {
		return request(KEEP_ALIVE, username, uuid);
	}

	protected STUNMessage getLogoutMessage(String username, String uuid) {
		return request(LOGOUT, username, uuid);
	}

	protected STUNMessage getEventMessage(String username, String uuid, String name, String payload) {
		STUNMessage message = request(EVENT, username, uuid);
		message.addAttribute(NAME, utf8(name));
		if (payload != null) message.addAttribute(PAYLOAD, utf8(payload));
		return message;
	}

	/**
	 * A success response with the request's method and transaction id.
	 * @param statusMap null, or the stats by name, each sent as name, type and value
	 */
	protected STUNMessage getSuccessResponse(STUNMessage request, HashMap<String, StatusTypeValue> statusMap) {
		// & ~ERROR clears both class bits, so the method is kept whatever the request's class: an
		// ACTION request of type 4 gets the response type 260.
		STUNMessage response = new STUNMessage((request.getType() & ~ERROR) + SUCCESS, request.getTransactionId());
		if (statusMap != null) {
			// Three fields per stat, always in the order name, type, value. The stats follow
			// HashMap order, so their order is not fixed.
			byte[][] fields = new byte[statusMap.size() * 3][];
			int i = 0;
			for (Map.Entry<String, StatusTypeValue> stat : statusMap.entrySet()) {
				fields[i++] = utf8(stat.getKey());
				fields[i++] = utf8(stat.getValue().getType());
				fields[i++] = stat.getValue().getValue();
			}
			response.addAttribute(STATS_VALUES, STUNMessage.joinFields(fields));
		}
		return response;
	}

	private STUNMessage request(int method, String username, String uuid) {
		STUNMessage message = new STUNMessage(method + REQUEST, null);
		// Every request carries the username. A null username throws in utf8.
		message.addAttribute(USERNAME, utf8(username));
		// uuid is the UUID's text form and is sent as its 16 bytes. Without one, no UUID attribute
		// is added.
		if (uuid != null) message.addAttribute(UUID, UUIDUtil.asByteArray(UUIDUtil.uuid(uuid)));
		return message;
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
