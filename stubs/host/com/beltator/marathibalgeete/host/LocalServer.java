package com.beltator.marathibalgeete.host;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Part of the host stand-in: starts the catalogue server stand-in (stubs/server) on this machine
 * at the address the app's server setting names, and stops it, for the host run and the tests.
 */
public class LocalServer {

	/** The server's pid, kept as a system property so every test sandbox sees it. */
	static final String PID_PROPERTY = "catalogue.server.pid";

	/** Starts the server at "host:port" unless one already answers there. */
	public static synchronized void start(String address) throws Exception {
		int port = Integer.parseInt(address.substring(address.indexOf(':') + 1));
		if (answers(port))
			return;
		Process process = new ProcessBuilder("java", "stubs/server/CatalogueServer.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/catalogue-server.log")).start();
		System.setProperty(PID_PROPERTY, String.valueOf(process.pid()));
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 600 && !answers(port); i++)
			Thread.sleep(100);
		if (!answers(port))
			throw new IllegalStateException("catalogue server did not start, see target/catalogue-server.log");
	}

	/** Stops the server this class started. */
	public static synchronized void stop() throws Exception {
		String pid = System.clearProperty(PID_PROPERTY);
		if (pid != null)
			ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> {
				p.destroy();
				p.onExit().join();
			});
	}

	static boolean answers(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
