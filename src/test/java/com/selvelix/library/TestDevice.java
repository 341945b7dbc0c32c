/*
 * Gives the tests a device with two @Action methods that record the last call in lastCall and five
 * @Stats methods returning fixed values, one per type: integer, float, boolean, timestamp and
 * string.
 */
package com.selvelix.library;

import java.util.Date;

/**
 * The device object of the tests, named as ACTION and STATS in their config.properties.
 */
public class TestDevice {

	/**
	 * The last action run, with its arguments.
	 */
	public volatile String lastCall;

	@Action(name = "move", argumentNames = { "speed", "ratio", "on", "at", "label" },
			argumentTypes = { "integer", "float", "boolean", "timestamp", "string" })
	public void move(int speed, float ratio, boolean on, Date at, String label) {
		lastCall = "move " + speed + " " + ratio + " " + on + " " + at.getTime() + " " + label;
	}

	@Action(name = "say", argumentNames = { "volume" }, argumentTypes = { "integer" })
	public void say(int volume, @Payload String text) {
		lastCall = "say " + volume + " " + text;
	}

	@Stats(name = "temperature", type = "float")
	public float temperature() {
		return 21.5f;
	}

	@Stats(name = "steps", type = "integer")
	public int steps() {
		return 42;
	}

	@Stats(name = "moving", type = "boolean")
	public boolean moving() {
		return true;
	}

	@Stats(name = "started", type = "timestamp")
	public Date started() {
		// 1700000000000 ms, the instant the move test passes as 1700000000 seconds.
		return new Date(1700000000000L);
	}

	@Stats(name = "mode", type = "string")
	public String mode() {
		return "idle";
	}
}
