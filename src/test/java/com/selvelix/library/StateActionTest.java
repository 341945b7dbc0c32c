/*
 * Builds each action request, encodes it and parses the bytes back, then passes it to the
 * StateKeepAlive singleton, which is expected to run the matching method of the TestDevice placed
 * in SelvelixContext; lastCall shows what ran and System.err what was refused.
 */
package com.selvelix.library;

import static com.selvelix.library.STUNMessageFactory.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Action requests taken through the keep-alive state, as the listener hands them on, onto the device.
 */
class StateActionTest {

	/**
	 * JUnit makes a new test instance for each test method, so lastCall starts null in each test.
	 */
	private TestDevice device = new TestDevice();

	@BeforeEach
	void handInDevice() {
		// Set before each test so the state reaches this test's device.
		SelvelixContext.getInstance().userObject = device;
	}

	@Test
	void actionRunsWithArgumentsOfEveryTypeAndPayload() {
		// Arguments are name and value fields in turn; the float goes as its int bits, true as 1
		// and the timestamp as epoch seconds.
		receiveAction("move", STUNMessage.joinFields(utf8("speed"), ByteMan.integer32ToBytes(3),
				utf8("ratio"), ByteMan.integer32ToBytes(Float.floatToIntBits(1.5f)),
				utf8("on"), ByteMan.integer32ToBytes(1), utf8("at"), ByteMan.integer32ToBytes(1700000000),
				utf8("label"), utf8("arm")), null);
		// Trace: 1700000000 seconds reach the device as a Date whose getTime() is 1700000000000.
		assertEquals("move 3 1.5 true 1700000000000 arm", device.lastCall);
		receiveAction("say", STUNMessage.joinFields(utf8("volume"), ByteMan.integer32ToBytes(7)), "hello");
		assertEquals("say 7 hello", device.lastCall);
	}

	@Test
	void unknownActionOrWrongArgumentCountRunsNothing() {
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Restored in finally so later output reaches the real stderr even if a call throws.
		System.setErr(new PrintStream(err, true));
		try {
			receiveAction("dance", null, null);
			receiveAction("move", STUNMessage.joinFields(utf8("speed"), ByteMan.integer32ToBytes(3)), null);
			receiveAction("say", STUNMessage.joinFields(utf8("volume"), ByteMan.integer32ToBytes(7)), null);
		} finally {
			System.setErr(stderr);
		}
		assertNull(device.lastCall);
		assertTrue(err.toString().contains("No such action dance"), err.toString());
		assertTrue(err.toString().contains("Action move requires 5 parameters but 1 were provided."));
		assertTrue(err.toString().contains("Action say requires payload and it was not provided."));
	}

	/**
	 * Reads the request from its bytes and hands it to the keep-alive state under key 105.
	 */
	private static void receiveAction(String name, byte[] arguments, String payload) {
		STUNMessage request = new STUNMessage(ACTION + REQUEST, null);
		request.addAttribute(NAME, utf8(name));
		if (arguments != null) request.addAttribute(ARGUMENTS, arguments);
		if (payload != null) request.addAttribute(PAYLOAD, utf8(payload));
		byte[] bytes = request.getBytes();
		StateKeepAlive.getInstance().result(new KeyValueBean(105, new STUNMessage(bytes, bytes.length)));
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
