/*
 * Gives the tests a local payment API and modem state. start copies the sample files, launches
 * stubs/api.py on a free port, points api.url at it and waits until it accepts connections. The
 * read helpers re-read the files on each call, so they see whatever the workers last wrote, and
 * stop must follow start.
 */
package com.cm.om;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts the stand-ins of stubs/ on fresh copies of their sample data, and reads them back. */
public class StandIns {

	static final Path API = Path.of("target/api-test.json");
	/**
	 * MODEM_STATE must be set in the environment. Without it Path.of throws while the class is
	 * loading, and every test using StandIns fails.
	 */
	static final Path MODEM = Path.of(System.getenv("MODEM_STATE"));
	static Process api;

	public static void start() throws Exception {
		Files.copy(Path.of("stubs/transactions.json"), API, StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("stubs/modem.json"), MODEM, StandardCopyOption.REPLACE_EXISTING);
		int port;
		// Binding to port 0 lets the system pick a free port, and closing the socket at once frees
		// it for the Python server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		api = new ProcessBuilder("python3", "stubs/api.py", API.toString(), "" + port).redirectErrorStream(true)
				.redirectOutput(Path.of("target/api-test.log").toFile()).start();
		System.setProperty("api.url", "http://localhost:" + port);
		// Up to 100 tries 100 ms apart, so about 10 seconds, before giving up with the exception
		// below.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stubs/api.py ne repond pas");
	}

	public static void stop() {
		api.destroy();
	}

	public static JSONObject transaction(String id) throws IOException {
		JSONArray all = new JSONArray(Files.readString(API));
		for (int i = 0; i < all.length(); i++) {
			// Returns the first entry with an exactly equal id, so 20050000 never matches
			// 2005000001. An unknown id gives null.
			if (all.getJSONObject(i).getString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	public static JSONObject modem() throws IOException {
		return new JSONObject(Files.readString(MODEM));
	}

	public static int balance(String kind, String key) throws IOException {
		// Throws JSONException when the kind or key is missing, for example balance("sims", "99").
		return modem().getJSONObject(kind).getJSONObject(key).getInt("balance");
	}

	public static void modem(JSONObject state) throws IOException {
		// Replaces the whole file. Callers read the state with modem(), edit it, then write it
		// back.
		Files.writeString(MODEM, state.toString());
	}
}
