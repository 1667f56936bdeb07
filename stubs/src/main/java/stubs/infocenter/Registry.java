// Stands in for the registry of infocenters that the infocenter Ant task of 013_ut (and the
// infocenter target of makeinfocenter's build file) registers with: an HTTP server that takes the
// <infocenter> document in a PUT to /infocenters, keeps it (one per <url>, a later PUT replaces it)
// and shows what it keeps on GET /infocenters. Written only from what the task sends and expects
// (any answer other than 200 fails the task).
// Start: java -cp stubs/target/stubs.jar stubs.infocenter.Registry PORT
package stubs.infocenter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Registry {

	private final Map<String, String> infocenters = new LinkedHashMap<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		Registry registry = new Registry(args.length > 0 ? Integer.parseInt(args[0]) : 8015);
		System.out.println("Infocenter registry stand-in on http://127.0.0.1:" + registry.port() + "/infocenters");
	}

	/** Serves on the loopback address; port 0 takes a free one. */
	public Registry(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 400, "<error>" + e.getMessage() + "</error>\n");
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		if (!"/infocenters".equals(exchange.getRequestURI().getPath())) {
			send(exchange, 404, "<error>no such resource</error>\n");
		} else if ("PUT".equals(exchange.getRequestMethod())) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element root = doc.getDocumentElement();
			if (!"infocenter".equals(root.getTagName()))
				throw new IllegalArgumentException("not an infocenter document: " + root.getTagName());
			String url = root.getElementsByTagName("url").getLength() > 0
					? root.getElementsByTagName("url").item(0).getTextContent() : "";
			if (url.isEmpty())
				throw new IllegalArgumentException("infocenter without url");
			synchronized (infocenters) {
				infocenters.put(url, serialize(root));
			}
			send(exchange, 200, "<registered>" + url + "</registered>\n");
		} else if ("GET".equals(exchange.getRequestMethod())) {
			StringBuilder list = new StringBuilder("<infocenters>\n");
			synchronized (infocenters) {
				for (String infocenter : infocenters.values())
					list.append(infocenter).append('\n');
			}
			send(exchange, 200, list.append("</infocenters>\n").toString());
		} else {
			send(exchange, 405, "<error>use PUT or GET</error>\n");
		}
	}

	private static String serialize(Element element) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(element), new StreamResult(out));
		return out.toString().trim();
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
