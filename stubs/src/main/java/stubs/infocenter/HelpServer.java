// Stands in for the help system's server process, the long-running process that IC_start.sh of an
// infocenter folder starts and IC_end.sh stops (startinfocenter / stopinfocenter of 013_ut). The
// help system is not here, so this is a small HTTP server for one infocenter folder: it carries
// -port N on its command line (stopinfocenter finds it in ps by that), writes its pid to IC.pid in
// the folder (IC_end.sh kills that pid; the file goes when the server ends), and answers every
// request on that port with one short page that names the folder.
// Start: java -cp stubs/target/stubs.jar stubs.infocenter.HelpServer -port N [-dir FOLDER] [ARGS...]
package stubs.infocenter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class HelpServer {

	public static void main(String[] args) throws IOException {
		int port = -1;
		File dir = new File(".");
		List<String> others = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if ("-port".equals(args[i]) && i + 1 < args.length)
				port = Integer.parseInt(args[++i]);
			else if ("-dir".equals(args[i]) && i + 1 < args.length)
				dir = new File(args[++i]);
			else
				others.add(args[i]);
		}
		if (port < 0) {
			System.err.println("usage: HelpServer -port N [-dir FOLDER] [ARGS...]");
			System.exit(2);
		}
		final File folder = dir.getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final byte[] page = ("<html><body>Help server stand-in for " + folder + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		final File pid = new File(folder, "IC.pid");
		Files.write(pid.toPath(), Long.toString(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop(0);
			pid.delete();
		}));
		System.out.println("Help server for " + folder + " on http://127.0.0.1:" + port + "/help/"
				+ (others.isEmpty() ? "" : ", arguments " + others));
	}
}
