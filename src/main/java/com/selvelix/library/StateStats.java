package com.selvelix.library;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

class StateStats<T> extends State {

	private STUNMessage statsMessage;

	public StateStats(Object obj) {
		this.statsMessage = (STUNMessage) obj;
	}

	@Override
	public void handle(Object obj) {
		// try to get stats

		STUNMessage responseToServer;
		HashMap<String, StatusTypeValue> statusMap = new HashMap<String, StatusTypeValue>();

		try {

			Properties prop = new Properties();
			// The file is read from the working directory on every call; any failure here ends in
			// the catch below.
			try (FileInputStream in = new FileInputStream("config.properties")) { prop.load(in); }
			// The we call it by some name
			String className = prop.getProperty("STATS");
			
			// without a configured stats class there is nothing to report
			if(className == null) {
				// Returning early skips both the response and the change to keep-alive.
				return;
			}
			
			ClassLoader myLoader = ClassLoader.getSystemClassLoader();

			// first load the class loader to load classes
			// and then you connect it to the name of the class
			 Class theClassWithStats = myLoader.loadClass(className);

			// Get the methods from the class defined
			Method[] methods = theClassWithStats.getDeclaredMethods();

			// For every method get the annotations
			for (Method methodWithStat : methods) {
				// Get the StatsAnnotation
				Stats statsAnnotation = methodWithStat.getAnnotation(Stats.class);

				// Get the name and type data
				String name, type;

				// Checkf if the annotation is null
				if (statsAnnotation != null) {

					// Get the data from the annotation
					name = statsAnnotation.name();
					type = statsAnnotation.type();

					Object statValueObj;

					T instance = (T) SelvelixContext.getInstance().getUserObject();

					methodWithStat.setAccessible(true);
					// Locking the user object keeps the stat read from running alongside other
					// code synchronized on the same instance.
					synchronized (instance) {
						statValueObj = methodWithStat.invoke(instance);
					}
					// 4 bytes for the value
					byte[] statusValByte = new byte[4];
					// depending on what the data type is
					if (type.equalsIgnoreCase("float")) {
						Float statusValFloat = (Float) statValueObj;

						// Floats travel as their raw IEEE 754 bits, so 1.0f becomes 0x3F800000.
						int statusVal = Float.floatToIntBits(statusValFloat);
						// holds the value of the status
						statusValByte = ByteMan.integer32ToBytes(statusVal);
					}

					else if (type.equalsIgnoreCase("integer")) {
						Integer statusValInt = (Integer) statValueObj;
						statusValByte = ByteMan.integer32ToBytes(statusValInt);
					} else if (type.equalsIgnoreCase("boolean")) {
						Boolean statusValBool = (Boolean) statValueObj;
						if (statusValBool) {
							// Booleans use only the last of the four bytes, the other three
							// staying zero.
							statusValByte[3] = 1;
						} else {
							statusValByte[3] = 0;
						}
					}

					else if (type.equalsIgnoreCase("timestamp")) {
						Date statusValTimestamp = ((Date) statValueObj);
						// Seconds since the epoch cut to 32 bits; the cast wraps for times beyond
						// 2^31 seconds.
						int statusValTimestampInt = (int) (statusValTimestamp.getTime() / 1000);
						statusValByte = ByteMan.integer32ToBytes(statusValTimestampInt);

					}
					else if(type.equalsIgnoreCase("string")) {

						// Strings are the only variable-length value; a type matching none of the
						// branches sends four zero bytes.
						String statusValString = statValueObj.toString();
						
						statusValByte  = statusValString.getBytes("utf-8");
						
					}

					// A repeated name replaces the earlier entry.
					statusMap.put(name, new StatusTypeValue(type, statusValByte));

				}

			}

			// Send the response to the server with the info
			responseToServer = STUNMessageFactory.getFactory().getSuccessResponse(statsMessage, statusMap);

			// send the response
			SendSTUN.send(responseToServer.getBytes());

			// The keep-alive state is entered after a response was sent, or after a failure below.
			changeState(StateKeepAlive.getInstance());
			return;
		} catch (Exception e) {
			System.err.println("Something went wrong during stats invocation");
			e.printStackTrace();
			changeState(StateKeepAlive.getInstance());
			return;
		}

	}

	@Override
	public String toString() {
		return "StateStats";
	}
}
