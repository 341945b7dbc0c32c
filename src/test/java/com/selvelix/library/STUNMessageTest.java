/*
 * Encodes an event message from the factory, checks its header, parses the bytes back, answers the
 * parsed message with a success response and expects a cut-short copy to be refused.
 */
package com.selvelix.library;

import static com.selvelix.library.STUNMessageFactory.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class STUNMessageTest {

	@Test
	void messageIsReadBackWithItsHeaderAndPaddedAttributes() {
		STUNMessage event = STUNMessageFactory.getFactory().getEventMessage("alice",
				"9b2c1d7e-0f4a-4c1b-8e2d-3a5b6c7d8e9f", "alarm", "hot!!");
		byte[] bytes = event.getBytes();
		ByteBuffer header = ByteBuffer.wrap(bytes);
		assertEquals(EVENT + REQUEST, header.getShort(0));
		assertEquals(STUNMessage.MAGIC_COOKIE, header.getInt(4));
		// username and payload of 5 bytes padded to 8, the name "alarm" too, the UUID of 16 bytes
		assertEquals(12 + 20 + 12 + 12, header.getShort(2));
		assertEquals(20 + 56, bytes.length);

		STUNMessage read = new STUNMessage(bytes, bytes.length);
		assertArrayEquals(event.getTransactionId(), read.getTransactionId());
		// getAttribute is called on the class, not on read; the test expects it to give the values
		// of the message just parsed.
		assertEquals("hot!!", new String(STUNMessage.getAttribute(PAYLOAD)));
		assertEquals("alarm", new String(STUNMessage.getAttribute(NAME)));
		assertEquals(16, STUNMessage.getAttribute(UUID).length);

		STUNMessage response = STUNMessageFactory.getFactory().getSuccessResponse(read, null);
		assertEquals(EVENT + SUCCESS, response.getType());
		assertArrayEquals(event.getTransactionId(), response.getTransactionId());

		// 72 of the 76 bytes, shorter than the header's length field says, must be refused.
		assertThrows(IllegalArgumentException.class, () -> new STUNMessage(Arrays.copyOf(bytes, 72), 72));
	}
}
