// Stands in for the help system's server process, the long-running process that IC_start.sh of an
// infocenter folder starts and IC_end.sh stops (startinfocenter / stopinfocenter of 013_ut). The
// help system is not here, so this is a small HTTP server for one infocenter folder: it carries
// -port N on its command line (stopinfocenter finds it in ps by that), writes its pid to IC.pid in
// the folder (IC_end.sh kills that pid; the file goes when the server ends), and serves the folder
// as the folder makeinfocenter assembles it: the plugins under plugins/ and under the paths of
// links/*.link, and a home page from the settings in infocenter.properties (header message, banner,
// help_home, locales, update site).
// Start: java -cp stubs/target/stubs.jar stubs.infocenter.HelpServer -port N [-dir FOLDER] [ARGS...]
package stubs.infocenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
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
		server.createContext("/", exchange -> {
			try {
				handle(exchange, folder);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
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

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/") || path.equals("/help")) {
			exchange.getResponseHeaders().set("Location", "/help/");
			send(exchange, 302, "text/plain", new byte[0]);
		} else if (path.equals("/help/")) {
			send(exchange, 200, "text/html", home(folder).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/help/topic/") && !path.contains("..")) {
			String[] parts = path.substring("/help/topic/".length()).split("/", 2);
			File plugin = plugin(folder, parts[0]);
			File file = plugin == null ? null : new File(plugin, parts.length > 1 ? parts[1] : "");
			if (file == null || !file.exists()) {
				send(exchange, 404, "text/plain", ("No topic " + path).getBytes(StandardCharsets.UTF_8));
			} else if (file.isDirectory()) {
				StringBuilder list = new StringBuilder("<html><body><ul>\n");
				String[] names = file.list();
				Arrays.sort(names);
				for (String name : names)
					list.append("<li><a href=\"").append(name).append(new File(file, name).isDirectory() ? "/" : "")
							.append("\">").append(name).append("</a></li>\n");
				send(exchange, 200, "text/html", list.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
			} else {
				String type = URLConnection.guessContentTypeFromName(file.getName());
				send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
			}
		} else {
			send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The plugin folders: plugins/NAME of the folder, then eclipse/plugins/NAME under each link's path. */
	private static List<File> plugins(File folder) throws IOException {
		List<File> places = new ArrayList<>();
		places.add(new File(folder, "plugins"));
		File[] links = new File(folder, "links").listFiles((d, name) -> name.endsWith(".link"));
		if (links != null) {
			Arrays.sort(links);
			for (File link : links) {
				Properties p = load(link);
				if (p.getProperty("path") != null)
					places.add(new File(new File(folder, p.getProperty("path")), "eclipse/plugins"));
			}
		}
		List<File> plugins = new ArrayList<>();
		for (File place : places) {
			File[] found = place.listFiles(File::isDirectory);
			if (found != null) {
				Arrays.sort(found);
				plugins.addAll(Arrays.asList(found));
			}
		}
		return plugins;
	}

	private static File plugin(File folder, String name) throws IOException {
		for (File plugin : plugins(folder))
			if (plugin.getName().equals(name))
				return plugin;
		return null;
	}

	private static String home(File folder) throws IOException {
		Properties s = load(new File(folder, "infocenter.properties"));
		StringBuilder page = new StringBuilder("<html><head><title>Help</title></head><body>\n");
		if (s.getProperty("infocenter.headermessage") != null)
			page.append("<p class=\"header\">").append(s.getProperty("infocenter.headermessage")).append("</p>\n");
		if (s.getProperty("banner") != null)
			page.append("<img src=\"topic/").append(s.getProperty("banner").replaceFirst("^/", "")).append("\" height=\"")
					.append(s.getProperty("banner.height", "44")).append("\"/>\n");
		if (s.getProperty("help_home") != null)
			page.append("<p><a class=\"home\" href=\"topic/").append(s.getProperty("help_home").replaceFirst("^/", ""))
					.append("\">Home</a></p>\n");
		page.append("<ul>\n");
		for (File plugin : plugins(folder))
			page.append("<li><a href=\"topic/").append(plugin.getName()).append("/\">").append(plugin.getName()).append("</a></li>\n");
		page.append("</ul>\n");
		if (s.getProperty("locale.main") != null || s.getProperty("locale.list") != null)
			page.append("<p class=\"locales\">Default language ").append(s.getProperty("locale.main", "-"))
					.append("; languages ").append(s.getProperty("locale.list", s.getProperty("locale.main", "-"))).append("</p>\n");
		if (s.getProperty("updatesite.url") != null)
			page.append("<p><a class=\"updatesite\" href=\"").append(s.getProperty("updatesite.url")).append("\">")
					.append(s.getProperty("updatesite.name", s.getProperty("updatesite.url"))).append("</a></p>\n");
		return page.append("</body></html>\n").toString();
	}

	private static Properties load(File file) throws IOException {
		Properties p = new Properties();
		if (file.isFile())
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		return p;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
