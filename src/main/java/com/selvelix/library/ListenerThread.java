package com.selvelix.library;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import static com.selvelix.library.STUNMessageFactory.*;

/**
 * Receives the STUN messages of Selvelix on the local port and hands each one, as a
 * {@link KeyValueBean}, to the current state through an {@link UpdateManager}.
 */
class ListenerThread implements Runnable {

	private static ListenerThread instance;
	private DatagramSocket socket;

	private ListenerThread() throws SocketException {
		socket = new DatagramSocket(null);
		// Set before binding: SendSTUN binds the same port to send.
		socket.setReuseAddress(true);
		// Uses the port given to start, so start must set it before the first getInstance.
		socket.bind(new InetSocketAddress(SelvelixContext.getPort()));
	}

	protected static synchronized ListenerThread getInstance() throws SocketException {
		if (instance == null) instance = new ListenerThread();
		return instance;
	}

	@Override
	public void run() {
		// 65536 bytes hold any UDP payload. The buffer is reused, but STUNMessage copies what it
		// needs before the next receive.
		byte[] buffer = new byte[65536];
		// A bad message is only printed and skipped. Only closing the socket ends the loop.
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				KeyValueBean bean = toBean(new STUNMessage(packet.getData(), packet.getLength()));
				if (bean != null) new UpdateManager().result(bean);
			} catch (Exception e) {
				System.err.println("Error while handling a received message, skipped it: " + e);
			}
		}
	}

	/**
	 * @return the bean for the message's key, or null for a message no state waits for
	 */
	private KeyValueBean toBean(STUNMessage message) {
		int type = message.getType();
		// ERROR holds both class bits, so only an error response has both of them set.
		if ((type & ERROR) == ERROR) {
			byte[] error = message.get(ERROR_CODE);
			System.err.println("Error response from Selvelix: " + (error == null ? "no error code"
					: (error[2] & 7) * 100 + (error[3] & 0xFF) + " " + new String(error, 4, error.length - 4, StandardCharsets.UTF_8)));
			return null;
		}
		switch (type) {
		case START_SESSION + SUCCESS:
			byte[] uuid = message.get(UUID);
			// With a UUID the answer means Selvelix gave a new one (102). Without one, the session
			// started on the stored UUID (103).
			return uuid == null ? new KeyValueBean(103, null) : new KeyValueBean(102, uuid);
		case LOGOUT + SUCCESS:
			return new KeyValueBean(108, null);
		case ACTION + REQUEST:
			return new KeyValueBean(105, message);
		case STATS + REQUEST:
			return new KeyValueBean(106, message);
		default:
			return null;
		}
	}
}
