/*
 * An example device whose move and say methods Selvelix calls as actions and whose five getters it
 * reads as stats. Every call to move overwrites angle, speed and gripping and adds one to moves,
 * and the stats report those fields. main logs in with the username and password given on the
 * command line. It then queues a power-on event and reads standard input, asking to log out on
 * each "logout" line.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

import com.selvelix.library.Action;
import com.selvelix.library.Payload;
import com.selvelix.library.SelvelixContext;
import com.selvelix.library.Stats;

/**
 * Example device: a robot arm that Selvelix can move, make speak and ask for its stats.
 * Run it from this folder, where config.properties names it; type "logout" to end it.
 */
public class RobotArm {

	/**
	 * Set once, when the object is made, and reported unchanged by the timestamp stat "started".
	 */
	private final Date started = new Date();
	private int angle;
	private float speed;
	private boolean gripping;
	/**
	 * Counted only by move, so status reads "0 moves done" until the first move arrives.
	 */
	private int moves;

	/**
	 * The names and types are paired by position with the five parameters, so their order must
	 * follow the method signature.
	 */
	@Action(name = "move", argumentNames = { "angle", "speed", "grip", "at", "label" },
			argumentTypes = { "integer", "float", "boolean", "timestamp", "string" })
	public void move(int angle, float speed, boolean grip, Date at, String label) {
		this.angle = angle;
		this.speed = speed;
		gripping = grip;
		moves++;
		System.out.println("Moving to " + angle + " degrees at " + speed + ", grip " + grip + ", at " + at + ": " + label);
	}

	@Action(name = "say", argumentNames = { "volume" }, argumentTypes = { "integer" })
	public void say(int volume, @Payload String text) {
		System.out.println("Saying at volume " + volume + ": " + text);
	}

	@Stats(name = "speed", type = "float")
	public float speed() {
		return speed;
	}

	@Stats(name = "angle", type = "integer")
	public int angle() {
		return angle;
	}

	@Stats(name = "gripping", type = "boolean")
	public boolean gripping() {
		return gripping;
	}

	@Stats(name = "started", type = "timestamp")
	public Date started() {
		return started;
	}

	@Stats(name = "status", type = "string")
	public String status() {
		return moves + " moves done";
	}

	public static void main(String[] args) throws Exception {
		SelvelixContext selvelix = SelvelixContext.getInstance();
		// args[0] is the username and args[1] the password; 5050 is the local UDP port for STUN
		// messages.
		selvelix.start(args[0], args[1], 5050, "robot-arm", new RobotArm());
		// Only queued here; it goes out once the device is connected.
		selvelix.sendEvent("powered-on", "{\"battery\": 87}");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The loop runs until standard input ends, and logout does not break it.
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("logout")) selvelix.logout();
		}
	}
}
