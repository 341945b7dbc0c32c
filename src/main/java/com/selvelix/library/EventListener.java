package com.selvelix.library;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Event loop: sends each event given to {@link SelvelixContext#sendEvent(String, String)} to Selvelix.
 * Events queue up until the loop runs, once the device is connected.
 */
class EventListener implements Runnable {

	/**
	 * Events waiting to be sent, each a name and a payload.
	 */
	static final BlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();
	private static EventListener instance;
	private String username;
	private String UUID;

	private EventListener(String username, String UUID) {
		this.username = username;
		this.UUID = UUID;
	}

	/**
	 * The first call's username and UUID stay. Later calls return that same loop even when they
	 * pass other values.
	 */
	protected static synchronized EventListener getInstance(String username, String UUID) {
		if (instance == null) instance = new EventListener(username, UUID);
		return instance;
	}

	@Override
	public void run() {
		try {
			while (true) {
				// take blocks until an event arrives, so events leave one at a time and in the
				// order given.
				String[] event = events.take();
				// A null payload is sent without a PAYLOAD attribute.
				SendSTUN.send(STUNMessageFactory.getFactory()
						.getEventMessage(username, UUID, event[0], event[1]).getBytes());
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag. The loop then ends and later events stay queued.
			Thread.currentThread().interrupt();
		}
	}
}
