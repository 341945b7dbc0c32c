/*
 * STAND-IN for the Selvelix server, not the real service: it plays the server's part on this
 * machine so that the library can be tried and tested. JDK only, serving on 127.0.0.1 only:
 * - HTTPS on port 443: the login (an API key for the username and password it was started with,
 *   401 for any other) and the descriptor POST (checked against that API key and printed).
 *   Its certificate (SAN dns:www.selvelix.com) is made with keytool in stubs/selvelix.p12 at the
 *   first start, and the device's trust store stubs/truststore.p12 (password changeit) beside it.
 * - STUN over UDP on port 3478: start session (a fresh UUID for a new device), keep-alives,
 *   events and logout, each answered after 30 ms, as a real network would.
 * Operator's commands on standard input:
 *   action NAME [ARG ...] [-- PAYLOAD]  sends an action, its arguments in the order and by the
 *                                       types of the descriptor (timestamps in epoch seconds)
 *   stats                               asks the device for its stats
 *   redirect URL                        answers the next descriptor POST with a redirect to URL
 * Run from the project's root: java stubs/SelvelixServer.java USERNAME PASSWORD
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;
import com.sun.net.httpserver.*;

public class SelvelixServer {

	// The numbers of STUNMessageFactory
	static final int REQUEST = 0, SUCCESS = 256, ERROR = 272;
	static final int START_SESSION = 2, KEEP_ALIVE = 3, ACTION = 4, STATS = 5, EVENT = 6, LOGOUT = 7;
	static final int USERNAME = 3088, DEVICE_NAME = 3089, NAME = 3090, UUID_ATTRIBUTE = 3091, NEW_DEVICE = 3092,
			STATS_VALUES = 3093, PAYLOAD = 3096, ARGUMENTS = 3097;
	static final String[] METHODS = { "", "", "start session", "keep-alive", "action", "stats", "event", "logout" };

	static String username, password, apiKey = UUID.randomUUID().toString();
	static volatile String descriptor = "", redirect;
	static volatile SocketAddress device;
	static DatagramSocket udp;
	static final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		username = args[0];
		password = args[1];
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/laas/api/v1/login", SelvelixServer::login);
		https.createContext("/laas/api/v1/devices/", SelvelixServer::descriptor);
		https.start();
		udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3478));
		Thread stun = new Thread(SelvelixServer::receive);
		stun.setDaemon(true);
		stun.start();
		System.out.println("Selvelix stand-in ready: HTTPS on 127.0.0.1:443, STUN on 127.0.0.1:3478, user " + username);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				command(line.trim());
			} catch (RuntimeException e) {
				System.out.println("command not understood: " + e);
			}
		}
		System.exit(0);
	}

	/** Makes the certificate and the trust store at the first start. */
	static SSLContext sslContext() throws Exception {
		char[] storePassword = "changeit".toCharArray();
		if (!Files.exists(Paths.get("stubs/selvelix.p12"))) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "selvelix", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.selvelix.com", "-ext", "SAN=dns:www.selvelix.com", "-storetype", "PKCS12",
					"-keystore", "stubs/selvelix.p12", "-storepass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream file = new FileInputStream("stubs/selvelix.p12")) {
			keys.load(file, storePassword);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("selvelix", keys.getCertificate("selvelix"));
		try (OutputStream file = new FileOutputStream("stubs/truststore.p12")) {
			trust.store(file, storePassword);
		}
		KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManager.init(keys, storePassword);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManager.getKeyManagers(), null, null);
		return context;
	}

	static void login(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
		}
		if (username.equals(query.get("username")) && password.equals(query.get("password"))) {
			System.out.println("login of " + username + ": API key " + apiKey);
			answer(exchange, 200, "{\"apiKey\":\"" + apiKey + "\"}");
		} else {
			System.out.println("login refused for " + query.get("username") + ": wrong username or password");
			answer(exchange, 401, "{}");
		}
	}

	static void descriptor(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		if (!"POST".equals(exchange.getRequestMethod()) || !apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
			System.out.println("descriptor refused at " + path + ": wrong method or API key");
			answer(exchange, 401, "{}");
		} else if (redirect != null) {
			System.out.println("descriptor POST to " + path + " redirected to " + redirect);
			exchange.getResponseHeaders().set("Location", redirect);
			redirect = null;
			answer(exchange, 307, "");
		} else {
			descriptor = body;
			System.out.println("descriptor at " + path + ": " + body);
			answer(exchange, 200, "{}");
		}
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static void receive() {
		byte[] buffer = new byte[65536];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				ByteBuffer data = ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength()));
				int type = data.getShort() & 0x3FFF;
				data.position(8);
				byte[] transactionId = new byte[12];
				data.get(transactionId);
				Map<Integer, byte[]> attributes = new HashMap<>();
				while (data.remaining() >= 4) {
					int attributeType = data.getShort() & 0xFFFF;
					byte[] value = new byte[data.getShort() & 0xFFFF];
					data.get(value);
					data.position(data.position() + (4 - value.length % 4) % 4);
					attributes.put(attributeType, value);
				}
				handle(type, transactionId, attributes, packet.getSocketAddress());
			} catch (Exception e) {
				System.out.println("bad message skipped: " + e);
			}
		}
	}

	static void handle(int type, byte[] transactionId, Map<Integer, byte[]> attributes, SocketAddress from) {
		int method = type & ~ERROR;
		String who = text(attributes.get(USERNAME)) + ", UUID " + uuid(attributes.get(UUID_ATTRIBUTE));
		Map<Integer, byte[]> answer = new HashMap<>();
		if (type == ACTION + SUCCESS) {
			System.out.println("success response to action from " + from);
			return;
		} else if (type == STATS + SUCCESS) {
			System.out.println("stats from " + from + ":");
			ByteBuffer stats = ByteBuffer.wrap(attributes.get(STATS_VALUES));
			while (stats.hasRemaining()) {
				String name = text(field(stats)), statType = text(field(stats));
				System.out.println("  " + name + " = " + decode(statType, field(stats)) + " (" + statType + ")");
			}
			return;
		} else if (type == START_SESSION + REQUEST) {
			device = from;
			String session = "start session of " + text(attributes.get(USERNAME)) + "'s device " + text(attributes.get(DEVICE_NAME));
			if (ByteBuffer.wrap(attributes.get(NEW_DEVICE)).getInt() == 1) {
				UUID uuid = UUID.randomUUID();
				answer.put(UUID_ATTRIBUTE, ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
						.putLong(uuid.getLeastSignificantBits()).array());
				System.out.println(session + ": new device, gave it UUID " + uuid);
			} else {
				System.out.println(session + " with UUID " + uuid(attributes.get(UUID_ATTRIBUTE)));
			}
		} else if (type == EVENT + REQUEST) {
			System.out.println("event " + text(attributes.get(NAME)) + " from " + who + ": " + text(attributes.get(PAYLOAD)));
		} else if (type == KEEP_ALIVE + REQUEST || type == LOGOUT + REQUEST) {
			device = from;
			System.out.println(METHODS[method] + " from " + who);
		} else {
			System.out.println("unexpected message of type " + type + " from " + from);
			return;
		}
		later.schedule(() -> send(method + SUCCESS, transactionId, answer, from), 30, TimeUnit.MILLISECONDS);
	}

	static void command(String line) {
		String[] words = line.split("\\s+");
		if (words[0].equals("stats")) {
			send(STATS + REQUEST, null, new HashMap<>(), device);
		} else if (words[0].equals("redirect")) {
			redirect = words[1];
		} else if (words[0].equals("action")) {
			String[] parts = line.split(" -- ", 2);
			String[] actionArgs = parts[0].trim().split("\\s+");
			Map<Integer, byte[]> attributes = new HashMap<>();
			attributes.put(NAME, actionArgs[1].getBytes(StandardCharsets.UTF_8));
			if (parts.length > 1) attributes.put(PAYLOAD, parts[1].getBytes(StandardCharsets.UTF_8));
			String[][] signature = signature(actionArgs[1]);
			ByteArrayOutputStream arguments = new ByteArrayOutputStream();
			for (int i = 0; i + 2 < actionArgs.length && i < signature[0].length; i++) {
				putField(arguments, signature[0][i].getBytes(StandardCharsets.UTF_8));
				putField(arguments, encode(signature[1][i], actionArgs[i + 2]));
			}
			if (arguments.size() > 0) attributes.put(ARGUMENTS, arguments.toByteArray());
			send(ACTION + REQUEST, null, attributes, device);
		} else if (!line.isEmpty()) {
			System.out.println("commands: action NAME [ARG ...] [-- PAYLOAD] | stats | redirect URL");
		}
	}

	/** The argument names and types of an action in the descriptor received. */
	static String[][] signature(String action) {
		Matcher object = Pattern.compile("\\{[^{}]*\\}").matcher(descriptor);
		while (object.find()) {
			String json = object.group();
			if (json.contains("\"argumentNames\"") && action.equalsIgnoreCase(jsonValue(json, "name\":\"([^\"]*)"))) {
				return new String[][] { strings(jsonValue(json, "argumentNames\":\\[([^\\]]*)")),
						strings(jsonValue(json, "argumentTypes\":\\[([^\\]]*)")) };
			}
		}
		System.out.println("action " + action + " is not in the descriptor: sent without arguments");
		return new String[][] { {}, {} };
	}

	static String jsonValue(String json, String regex) {
		Matcher matcher = Pattern.compile("\"" + regex).matcher(json);
		return matcher.find() ? matcher.group(1) : "";
	}

	static String[] strings(String jsonArray) {
		return jsonArray.isEmpty() ? new String[0] : jsonArray.replace("\"", "").split(",");
	}

	static byte[] encode(String type, String value) {
		switch (type.toLowerCase()) {
		case "integer": return ByteBuffer.allocate(4).putInt(Integer.parseInt(value)).array();
		case "float": return ByteBuffer.allocate(4).putFloat(Float.parseFloat(value)).array();
		case "boolean": return ByteBuffer.allocate(4).putInt(Boolean.parseBoolean(value) ? 1 : 0).array();
		case "timestamp": return ByteBuffer.allocate(4).putInt((int) Long.parseLong(value)).array();
		default: return value.getBytes(StandardCharsets.UTF_8);
		}
	}

	static String decode(String type, byte[] value) {
		switch (type.toLowerCase()) {
		case "integer": return String.valueOf(ByteBuffer.wrap(value).getInt());
		case "float": return String.valueOf(ByteBuffer.wrap(value).getFloat());
		case "boolean": return String.valueOf(ByteBuffer.wrap(value).getInt() != 0);
		case "timestamp": return Instant.ofEpochSecond(ByteBuffer.wrap(value).getInt() & 0xFFFFFFFFL).toString();
		default: return text(value);
		}
	}

	static void send(int type, byte[] transactionId, Map<Integer, byte[]> attributes, SocketAddress to) {
		if (to == null) {
			System.out.println("no device has been heard from yet");
			return;
		}
		if (transactionId == null) random.nextBytes(transactionId = new byte[12]);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> attribute : attributes.entrySet()) {
			byte[] value = attribute.getValue();
			body.writeBytes(ByteBuffer.allocate(4).putShort(attribute.getKey().shortValue()).putShort((short) value.length).array());
			body.writeBytes(value);
			body.writeBytes(new byte[(4 - value.length % 4) % 4]);
		}
		ByteBuffer message = ByteBuffer.allocate(20 + body.size()).putShort((short) type).putShort((short) body.size())
				.putInt(0x2112A442).put(transactionId).put(body.toByteArray());
		try {
			udp.send(new DatagramPacket(message.array(), message.capacity(), to));
		} catch (IOException e) {
			System.out.println("could not send to " + to + ": " + e);
		}
	}

	static void putField(ByteArrayOutputStream out, byte[] field) {
		out.write(field.length >>> 8);
		out.write(field.length);
		out.writeBytes(field);
	}

	static byte[] field(ByteBuffer buffer) {
		byte[] field = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(field);
		return field;
	}

	static String text(byte[] bytes) {
		return bytes == null ? "none" : new String(bytes, StandardCharsets.UTF_8);
	}

	static String uuid(byte[] bytes) {
		if (bytes == null) return "none";
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return new UUID(buffer.getLong(), buffer.getLong()).toString();
	}
}
