package com.selvelix.library;

/**
 * The device connected to Selvelix: its name and its UUID, null until Selvelix gives one.
 */
class Device {

	private static Device instance;
	private String devName;
	/**
	 * volatile, so a UUID set on one thread is seen by the threads that read it.
	 */
	private volatile String devUUID;

	private Device() {
	}

	/**
	 * synchronized, so concurrent first calls still make one instance only.
	 */
	protected static synchronized Device getInstance() {
		if (instance == null) instance = new Device();
		return instance;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getDevUUID() {
		return devUUID;
	}

	public void setDevUUID(String devUUID) {
		this.devUUID = devUUID;
	}
}
