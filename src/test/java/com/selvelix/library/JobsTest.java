/*
 * Runs the library against a server process started from stubs/SelvelixServer.java, as ordered
 * steps from a refused login to logout. The steps share static state: one SelvelixContext
 * singleton, one device, a copy of stderr, and every line the server prints. Most steps wait for a
 * server line, and later steps depend on earlier ones, such as the UUID read in bindDevice. Logout
 * runs main in a second JVM.
 */
package com.selvelix.library;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The library's jobs in the order a device goes through them, with the stand-in server of stubs/
 * started as the Selvelix server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

	/**
	 * A singleton, so login and connection state carry from one ordered test to the next.
	 */
	private static final SelvelixContext selvelix = SelvelixContext.getInstance();
	private static final TestDevice device = new TestDevice();
	private static final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * The reader thread appends while test threads stream over the list, hence a copy-on-write
	 * list.
	 */
	private static final List<String> standInLines = new CopyOnWriteArrayList<String>();
	private static Process standIn;
	private static String uuid;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Without a stored UUID the first run must ask for a new one; logOutInASecondRun counts
		// that this happens just once.
		Files.deleteIfExists(Paths.get("device.uuid"));
		PrintStream stderr = System.err;
		// Each byte goes both to the real stderr and to err, so tests can assert on the library's
		// printed errors.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				stderr.write(b);
				err.write(b);
			}
		}, true));
		standIn = new ProcessBuilder(javaCommand(), "stubs/SelvelixServer.java", "alice", "secret")
				.directory(new File(System.getProperty("basedir"))).redirectErrorStream(true).start();
		new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;) {
					System.out.println("stand-in: " + line);
					standInLines.add(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		awaitStandIn("Selvelix stand-in ready");
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	@Test
	@Order(1)
	void wrongPasswordIsRefused() {
		// The assertion runs right after start, so the 401 message must be printed before start
		// returns.
		selvelix.start("alice", "wrong", 5051, "test-device", device);
		assertTrue(err.toString().contains("Unauthorized: wrong username or password (HTTP 401)"));
		assertFalse(selvelix.isLogged());
	}

	@Test
	@Order(2)
	void logIn() {
		// Given before the device is connected, it goes out once it is (see sendEvents).
		selvelix.sendEvent("early", "sent before login");
		selvelix.start("alice", "secret", 5051, "test-device", device);
		assertTrue(selvelix.isLogged());
		awaitStandIn("login of alice: API key");
	}

	@Test
	@Order(3)
	void bindDevice() throws IOException {
		String given = awaitStandIn("new device, gave it UUID ");
		// The last 36 characters are the UUID in hyphenated form: 32 hex digits plus 4 hyphens.
		uuid = given.substring(given.length() - 36);
		awaitStandIn("start session of alice's device test-device with UUID " + uuid);
		assertEquals(uuid, Files.readString(Paths.get("device.uuid")));
	}

	@Test
	@Order(4)
	void publishDescriptor() {
		await(selvelix::isDeviceConnected, "device connected");
		String descriptor = awaitStandIn("descriptor at /laas/api/v1/devices/" + uuid + "/: ");
		// The annotation's type order survives in the descriptor, while the stats entry is checked
		// in both key orders because JSONObject fixes none.
		assertTrue(descriptor.contains("\"argumentTypes\":[\"integer\",\"float\",\"boolean\",\"timestamp\",\"string\"]"));
		assertTrue(descriptor.contains("{\"name\":\"temperature\",\"type\":\"float\"}")
				|| descriptor.contains("{\"type\":\"float\",\"name\":\"temperature\"}"));
	}

	@Test
	@Order(5)
	void keepAlive() {
		awaitStandIn("keep-alive from alice, UUID " + uuid);
	}

	@Test
	@Order(6)
	void runAction() throws IOException {
		// The server turns this line into an action request; the device records the timestamp
		// 1700000000 as 1700000000000, that is times 1000.
		command("action move 3 1.5 true 1700000000 arm");
		await(() -> "move 3 1.5 true 1700000000000 arm".equals(device.lastCall), "action run");
		awaitStandIn("success response to action");
	}

	@Test
	@Order(7)
	void reportStats() throws IOException {
		command("stats");
		awaitStandIn("temperature = 21.5 (float)");
		awaitStandIn("steps = 42 (integer)");
		awaitStandIn("moving = true (boolean)");
		awaitStandIn("started = 2023-11-14T22:13:20Z (timestamp)");
		awaitStandIn("mode = idle (string)");
	}

	@Test
	@Order(8)
	void sendEvents() {
		// The event queued before login shows up only after the device has connected.
		awaitStandIn("event early from alice, UUID " + uuid + ": sent before login");
		selvelix.sendEvent("alarm", "too hot");
		awaitStandIn("event alarm from alice, UUID " + uuid + ": too hot");
	}

	@Test
	@Order(9)
	void redirectToAnotherHostIsNotFollowed() throws IOException {
		// The server is told to answer the next descriptor upload with a redirect to another host,
		// and 978 runs the descriptor state again to send that upload.
		command("redirect https://elsewhere.test/laas/api/v1/devices/" + uuid + "/");
		new StateSendDescriptor().handle(null);
		awaitStandIn("redirected to https://elsewhere.test/");
		assertTrue(err.toString().contains("Redirect to https://elsewhere.test/laas/api/v1/devices/" + uuid
				+ "/ not followed: it leaves the Selvelix API host"));
	}

	/**
	 * Logs out in a JVM of its own, since logging out ends the process; that run reuses the stored UUID.
	 */
	@Test
	@Order(10)
	void logOutInASecondRun() throws Exception {
		// The child JVM receives this JVM's hosts file and trust store settings so it reaches the
		// same server over HTTPS, and it runs JobsTest.main.
		Process run = new ProcessBuilder(javaCommand(), "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("surefire.test.class.path"),
				JobsTest.class.getName()).redirectErrorStream(true).start();
		assertTrue(run.waitFor(60, TimeUnit.SECONDS));
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(0, run.exitValue(), output);
		assertTrue(output.endsWith("Logout successfull. See you soon.\n"), output);
		awaitStandIn("logout from alice, UUID " + uuid);
		// Exactly one new UUID over both runs shows the second run reused device.uuid.
		assertEquals(1, standInLines.stream().filter(line -> line.contains("gave it UUID")).count());
	}

	/**
	 * The device of {@link #logOutInASecondRun()}: starts, waits to be connected and logs out.
	 */
	public static void main(String[] args) throws InterruptedException {
		// Port 5052, since this test JVM still holds 5051.
		selvelix.start("alice", "secret", 5052, "test-device", device);
		while (!selvelix.isDeviceConnected()) Thread.sleep(50);
		selvelix.logout();
	}

	private static String javaCommand() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	private static void command(String line) throws IOException {
		standIn.getOutputStream().write((line + "\n").getBytes());
		standIn.getOutputStream().flush();
	}

	/**
	 * Waits up to 40 s, longer than a keep-alive period, for a line of the stand-in that contains the text.
	 */
	private static String awaitStandIn(String text) {
		await(() -> standInLines.stream().anyMatch(line -> line.contains(text)), "stand-in to print: " + text);
		return standInLines.stream().filter(line -> line.contains(text)).findFirst().get();
	}

	private static void await(BooleanSupplier condition, String what) {
		// 40000 ms, after which fail throws and ends the loop.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}
}
