package com.selvelix.library;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Sends STUN messages over UDP, binding the local port given by {@link SelvelixContext#getPort()}.
 * Selvelix server address is www.selvelix.com and server port is 3478.
 */
class SendSTUN {

	private static DatagramSocket socket;
	private static InetAddress selvelixAddress;
	static{
		try {
			// Resolved once when the class loads; if resolution fails the process exits.
			selvelixAddress = InetAddress.getByName("www.selvelix.com");
		} catch (UnknownHostException e) {
			System.out.println("Error while sending message, see stacktrace for details");
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/** Sends a UDP packet with the specified message to the Selvelix server, port 3478.
	 * 
	 * @param messageToSendByte byte array with raw bytes of the STUN message
	 */
	protected static synchronized void send(byte[] messageToSendByte){

		try {
			DatagramPacket messageToSend =
					new DatagramPacket(messageToSendByte, messageToSendByte.length, selvelixAddress, 3478);
			// Created unbound so the reuse flag can be set first; it has no effect once the socket
			// is bound.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true); //TODO test reuse flag
			// Every packet leaves from the configured local port.
			socket.bind(new InetSocketAddress(SelvelixContext.getPort()));
			socket.send(messageToSend);
			socket.getPort();
			socket.close();
		} catch (IOException e) {
			System.out.println("Error while sending message, see stacktrace for details");
			if (socket != null) socket.close();
			// A failed send is only logged; the message is dropped without retry.
			e.printStackTrace();
		}
	}

}
