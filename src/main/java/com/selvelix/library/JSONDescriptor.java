/*
 * Builds the JSON object that describes the device to Selvelix: its name and UUID, then one entry
 * per annotated method. Each call reads config.properties from the working directory. It loads the
 * classes named by its ACTION and STATS keys and keeps only the declared methods that carry
 * @Action or @Stats.
 */
package com.selvelix.library;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describes the device to Selvelix: its name, its UUID, the {@link Action} methods of the ACTION
 * class and the {@link Stats} methods of the STATS class named in config.properties.
 */
class JSONDescriptor {

	protected JSONObject writeJSON() {
		JSONObject json = new JSONObject();
		json.put("name", Device.getInstance().getDevName());
		// Until Selvelix gives a UUID this value is null, and org.json's put with a null value
		// leaves the key out.
		json.put("uuid", Device.getInstance().getDevUUID());
		JSONArray actions = new JSONArray();
		JSONArray stats = new JSONArray();
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream("config.properties")) {
			prop.load(in);
			// getDeclaredMethods lists this class's own methods of any access, not inherited ones,
			// and in no fixed order.
			for (Method method : methods(prop.getProperty("ACTION"))) {
				Action action = method.getAnnotation(Action.class);
				if (action != null) actions.put(new JSONObject().put("name", action.name())
						.put("argumentNames", action.argumentNames()).put("argumentTypes", action.argumentTypes()));
			}
			for (Method method : methods(prop.getProperty("STATS"))) {
				Stats stat = method.getAnnotation(Stats.class);
				if (stat != null) stats.put(new JSONObject().put("name", stat.name()).put("type", stat.type()));
			}
		} catch (IOException | ClassNotFoundException e) {
			System.err.println("Error while describing the device, see stacktrace for details");
			e.printStackTrace();
		}
		json.put("actions", actions);
		json.put("stats", stats);
		return json;
	}

	private Method[] methods(String className) throws ClassNotFoundException {
		// A missing ACTION or STATS key yields no methods, so that array stays empty.
		if (className == null) return new Method[0];
		return ClassLoader.getSystemClassLoader().loadClass(className).getDeclaredMethods();
	}
}
