package com.selvelix.library;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.fasterxml.uuid.impl.UUIDUtil;

/**
 * The library's entry point and the context of the state machine: it holds the current
 * {@link State}, the user session and the device object whose actions and stats Selvelix uses.
 * <p>A caller starts the device with {@link #start(String, String, int, String, Object) start},
 * hands events with {@link #sendEvent(String, String) sendEvent} and ends with {@link #logout()}.</p>
 */
public class SelvelixContext {

	/**
	 * File in the working directory that keeps the device's UUID for the next run.
	 */
	private static final String UUID_FILE = "device.uuid";
	private static SelvelixContext instance;
	/**
	 * Static, so ListenerThread can read it through getPort without an instance. start sets it.
	 */
	private static int port;

	/**
	 * volatile, because the current state is read and replaced from more than one thread.
	 */
	private volatile State state;
	private String username;
	private String apiKey;
	// package-private so the tests can hand in a device without logging in
	Object userObject;
	private volatile boolean logged;
	private volatile boolean deviceConnected;

	private SelvelixContext() {
	}

	public static synchronized SelvelixContext getInstance() {
		if (instance == null) instance = new SelvelixContext();
		return instance;
	}

	/**
	 * Logs the user in to Selvelix, then binds the device and publishes its descriptor.
	 * @param port local UDP port on which the device sends and receives STUN messages
	 * @param devName name of the device
	 * @param device object whose {@link Action} and {@link Stats} methods Selvelix may call
	 */
	public void start(String username, String password, int port, String devName, Object device) {
		this.username = username;
		// Must be set before anything binds the port, because ListenerThread reads it through
		// getPort.
		SelvelixContext.port = port;
		this.userObject = device;
		getDevice().setDevName(devName);
		Path uuidFile = Paths.get(UUID_FILE);
		try {
			// The file's text is trimmed, so a trailing newline is ignored. Without the file, the
			// UUID keeps its current value, which is null on a first run.
			if (Files.exists(uuidFile)) getDevice().setDevUUID(Files.readString(uuidFile).trim());
		} catch (IOException e) {
			System.err.println("Error while reading the stored UUID, see stacktrace for details");
			e.printStackTrace();
		}
		// Both credentials go URL-encoded in the query. A null username or password throws here.
		URI loginUri = URI.create("https://www.selvelix.com/laas/api/v1/login?username="
				+ URLEncoder.encode(username, StandardCharsets.UTF_8)
				+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
		state = new StateStartUserSession();
		// Each start begins again from the login state. The login answer decides which state comes
		// next.
		state.handle(loginUri);
	}

	/**
	 * Logs out of Selvelix; the process ends once Selvelix confirms it.
	 */
	public void logout() {
		// StateReset is the state that receives the logout message's bytes.
		changeState(new StateReset());
	}

	/**
	 * Sends an event to Selvelix; events sent before the device is connected go out once it is.
	 */
	public void sendEvent(String name, String payload) {
		// The queue is unbounded, so adding never blocks. A null payload later goes out without a
		// PAYLOAD attribute.
		EventListener.events.add(new String[] { name, payload });
	}

	/**
	 * Makes the new state current and starts it.
	 */
	void changeState(State newState) {
		state = newState;
		// The binding state starts with a start-session message, StateReset with a logout message,
		// and any other state with null.
		if (newState instanceof StateDeviceBinding) {
			beginSessionDevice();
		} else if (newState instanceof StateReset) {
			newState.handle(STUNMessageFactory.getFactory()
					.getLogoutMessage(username, getDevice().getDevUUID()).getBytes());
		} else {
			newState.handle(null);
		}
	}

	/**
	 * Asks Selvelix for a device session, with the stored UUID or, without one, for a new UUID.
	 */
	void beginSessionDevice() {
		String uuid = getDevice().getDevUUID();
		byte[] uuidBytes = uuid == null ? null : UUIDUtil.asByteArray(UUIDUtil.uuid(uuid));
		STUNMessage message = STUNMessageFactory.getFactory()
				.getStartSessionMessage(username, getDevice().getDevName(), uuidBytes, uuid == null);
		state.handle(message.getBytes());
	}

	/**
	 * Stores the UUID for the next run and sets it on the {@link Device}.
	 */
	static void writeUUID(String uuid) {
		try {
			// A failed write still sets the UUID in memory, so only the next run goes without it
			// and asks for a new one.
			Files.writeString(Paths.get(UUID_FILE), uuid);
		} catch (IOException e) {
			System.err.println("Error while storing the UUID, see stacktrace for details");
			e.printStackTrace();
		}
		Device.getInstance().setDevUUID(uuid);
	}

	static int getPort() {
		return port;
	}

	String getApiKey() {
		return apiKey;
	}

	void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	String getUsername() {
		return username;
	}

	Device getDevice() {
		return Device.getInstance();
	}

	Object getUserObject() {
		return userObject;
	}

	public boolean isLogged() {
		return logged;
	}

	void setLogged(boolean logged) {
		this.logged = logged;
	}

	public boolean isDeviceConnected() {
		return deviceConnected;
	}

	void setDeviceConnected(boolean deviceConnected) {
		this.deviceConnected = deviceConnected;
	}
}
