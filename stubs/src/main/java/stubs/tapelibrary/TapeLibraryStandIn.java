// Stands in for the web interface of the tape library that the tape library CLI of 011_tools logs
// in to, reads and posts forms to. The device is not here, so this is a small working library
// held in memory: logical libraries, data and cleaning cartridges, drives, the I/O station,
// sessions, firmware levels and operator interventions. Every page is rendered from that state and
// every form changes it. Written only from what the CLI sends and parses. It serves HTTPS with
// the key pair of the key store named by the JVM's javax.net.ssl.keyStore properties.
// Start: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASSWORD
//        -cp stubs/target/stubs.jar stubs.tapelibrary.TapeLibraryStandIn PORT
package stubs.tapelibrary;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TapeLibraryStandIn {
	public static final String USER = "admin";
	public static final String PASSWORD = "secret";
	private static final String COOKIE = "SESSIONID";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static class Library { String guid, name, media, encryption; }
	static class Slot { String type, loc; int ea; Library lib; }
	static class Drive { String guid, serial, type, firmware, wwn, lastReset = "Never"; Slot slot; Library lib; }
	static class Cartridge { String guid, volser, media, encryption = "Not Encrypted"; boolean cleaning; int cleans, uses; Library lib; Slot at; }
	static class Session { String user, role, loginTime, lastActivity, from, via; }
	static class Intervention { int number; String name, state, priority, type, created, updated; }

	private final List<Library> libraries = new ArrayList<>();
	private final List<Slot> slots = new ArrayList<>();
	private final List<Drive> drives = new ArrayList<>();
	private final List<Cartridge> cartridges = new ArrayList<>();
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	private final List<Intervention> interventions = new ArrayList<>();
	private final Map<String, String> firmware = new LinkedHashMap<>();
	private final int unlicensedSlots = 16;
	private int guids = 0x4a10;
	private final HttpsServer server;

	public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
		TapeLibraryStandIn library = new TapeLibraryStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Tape library stand-in listening on https://127.0.0.1:" + library.port()
				+ " (user " + USER + ", password " + PASSWORD + ")");
	}

	/** Seeds the library and serves it over HTTPS on the loopback address; port 0 takes a free one. */
	public TapeLibraryStandIn(int port) throws IOException, NoSuchAlgorithmException {
		seed();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, page("Error", "<p>" + e + "</p>"));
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

	// ---- state ----

	private String guid() {
		return String.format("%016x", 0x3c00000000000000L + guids++);
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private Library library(String name, String media, String encryption) {
		Library l = new Library();
		l.guid = guid();
		l.name = name;
		l.media = media;
		l.encryption = encryption;
		libraries.add(l);
		return l;
	}

	private Slot slot(String type, Library lib, String loc, int ea) {
		Slot s = new Slot();
		s.type = type;
		s.lib = lib;
		s.loc = loc;
		s.ea = ea;
		slots.add(s);
		return s;
	}

	private Drive drive(String loc, int ea, String type, Library lib, String serial, String firmware) {
		Drive d = new Drive();
		d.guid = guid();
		d.slot = slot("Drive", lib, loc, ea);
		d.type = type;
		d.lib = lib;
		d.serial = serial;
		d.firmware = firmware;
		d.wwn = String.format("20:00:00:1b:3c:00:%02x:%02x", ea >> 8, ea & 0xff);
		drives.add(d);
		return d;
	}

	private Cartridge cartridge(String volser, String media, Library lib, String loc) {
		Cartridge c = new Cartridge();
		c.guid = guid();
		c.volser = volser;
		c.media = media;
		c.lib = lib;
		c.at = slots.stream().filter(s -> s.loc.equals(loc)).findFirst().orElseThrow();
		cartridges.add(c);
		return c;
	}

	private void intervention(String name, String state, String priority, String type, String created) {
		Intervention i = new Intervention();
		i.number = interventions.size() + 1;
		i.name = name;
		i.state = state;
		i.priority = priority;
		i.type = type;
		i.created = created;
		i.updated = created;
		interventions.add(i);
	}

	private void seed() {
		Library prod = library("PRODLIB", "LTO5", "None");
		Library backup = library("BACKUPLIB", "LTO5", "Application Managed");
		Library archive = library("ARCHLIB", "LTO6", "None");
		int ea = 4096;
		for (Library l : libraries)
			for (int r = 1; r <= 6; r++)
				slot("Storage", l, (l == archive ? "2,2," : l == prod ? "1,2," : "1,3,") + r, ea++);
		slot("Storage", null, "2,3,1", ea++);
		slot("Storage", null, "2,3,2", ea);
		for (int i = 1; i <= 6; i++)
			slot("I/O Station", null, "IO," + i, 15 + i);
		for (int i = 1; i <= 3; i++)
			slot("Cleaning", null, "CL," + i, 999 + i);
		drive("1,1", 256, "LTO5", prod, "1310000101", "C7R1");
		drive("1,2", 257, "LTO5", backup, "1310000102", "C7R1");
		drive("1,3", 258, "LTO6", archive, "1310000203", "D8E4");
		drive("2,1", 259, "LTO6", archive, "1310000204", "D8E2");
		cartridge("A00001L5", "LTO5", prod, "1,2,1");
		cartridge("A00002L5", "LTO5", prod, "1,2,2");
		cartridge("A00003L5", "LTO5", prod, "1,1");
		cartridge("B00001L5", "LTO5", backup, "1,3,1").encryption = "Encrypted";
		cartridge("B00002L5", "LTO5", backup, "1,3,2").encryption = "Encrypted";
		cartridge("B00003L5", "LTO5", backup, "IO,1");
		cartridge("C00001L6", "LTO6", archive, "2,2,1");
		cartridge("C00002L6", "LTO6", archive, "1,3");
		cartridge("U00001L5", "LTO5", null, "2,3,1");
		int[] cleans = {50, 0, 12};
		for (int i = 0; i < cleans.length; i++) {
			Cartridge c = cartridge("CLN00" + (i + 1) + "L1", "LTO-CLN", null, "CL," + (i + 1));
			c.cleaning = true;
			c.cleans = cleans[i];
			c.uses = 50 - cleans[i];
		}
		firmware.put("Library Firmware Level", "B.12.0004");
		firmware.put("Library Controller", "3.07");
		firmware.put("Motion Controller", "2.11");
		firmware.put("Operator Panel", "1.40");
		intervention("Cleaning cartridge CLN002L1 has no cleans left", "Open", "High", "Media", "2026-12-01 08:15:02");
		intervention("Drive 1,2 needs cleaning", "Open", "Medium", "Drive", "2026-12-03 14:40:51");
		intervention("Power supply 2 restored", "Closed", "Low", "Library", "2026-11-20 23:05:10");
		Session panel = new Session();
		panel.user = "operator";
		panel.role = "User";
		panel.loginTime = panel.lastActivity = "2026-12-17 01:00:00";
		panel.from = "Front Panel";
		panel.via = "Operator Panel";
		sessions.put(UUID.randomUUID().toString(), panel);
	}

	private Cartridge in(Slot s) {
		return cartridges.stream().filter(c -> c.at == s).findFirst().orElse(null);
	}

	private Slot free(String type, Library lib) {
		return slots.stream().filter(s -> s.type.equals(type) && s.lib == lib && in(s) == null).findFirst().orElse(null);
	}

	private long count(String type, Library lib, boolean full) {
		return slots.stream().filter(s -> s.type.equals(type) && (lib == null || s.lib == lib) && (!full || in(s) != null)).count();
	}

	private Drive driveByGuid(String guid) {
		return drives.stream().filter(d -> d.guid.equals(guid)).findFirst().orElse(null);
	}

	private Cartridge cartridgeByGuid(String guid) {
		return cartridges.stream().filter(c -> c.guid.equals(guid)).findFirst().orElse(null);
	}

	private void closeInterventions(String about) {
		for (Intervention i : interventions)
			if (i.state.equals("Open") && i.name.contains(about + " ")) {
				i.state = "Closed";
				i.updated = now();
			}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, List<String>> form = new LinkedHashMap<>();
		if ("POST".equals(ex.getRequestMethod()))
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].length() > 0)
					form.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
			}
		if (path.equals("/")) {
			send(ex, 200, page("Tape Library", "<meta http-equiv=\"refresh\" content=\"0; url=/main_login.htm\">"));
			return;
		}
		if (path.equals("/main_login.htm")) {
			login(ex, form);
			return;
		}
		String id = sessionId(ex);
		Session s = id == null ? null : sessions.get(id);
		if (s == null) {
			send(ex, 200, page("Not logged in", "<p>Not logged in: <a href=\"/main_login.htm\">log in</a></p>"));
			return;
		}
		s.lastActivity = now();
		String html = switch (path) {
			case "/main_IBM3576.htm" -> page("Library", "<p>Welcome " + s.user + ". " + libraries.size()
					+ " logical libraries, " + drives.size() + " drives.</p>");
			case "/main_logoff.htm" -> {
				sessions.remove(id);
				yield page("Logged off", "<p>" + s.user + " logged off.</p>");
			}
			case "/mc_cart_data_list.htm" -> dataCartridges();
			case "/md_drive_summary_list.htm" -> driveSummary();
			case "/sl_drive_firmware.htm" -> driveFirmware(form);
			case "/ml_loglib_list.htm" -> logicalLibraries();
			case "/ms_logged_in_users.htm" -> loggedInUsers();
			case "/md_drive_port_list.htm" -> fibreChannelPorts();
			case "/mc_cart_io_list.htm" -> ioStation();
			case "/mc_cart_clean_list.htm" -> cleaningCartridges();
			case "/sl_firmware.htm" -> libraryFirmware();
			case "/ms_syssum.htm" -> systemSummary();
			case "/sl_op_intervention_list.htm" -> interventions(form);
			case "/sl_service_drives_list.htm" -> serviceDrives();
			case "/md_drive_unload.htm" -> unload(form);
			case "/md_drive_clean.htm" -> clean(form);
			case "/sl_drive_reset.htm" -> reset(form);
			case "/mc_cart_data_remove.htm" -> removeData(form);
			case "/mc_cart_clean_remove.htm" -> removeCleaning(form);
			case "/mc_cart_data_assign_lib.htm" -> assignLibrary(form);
			case "/mc_cart_move_any.htm" -> moveToLibrary(form);
			default -> null;
		};
		if (html == null)
			send(ex, 404, page("Not found", "<p>No page " + path + "</p>"));
		else
			send(ex, 200, html);
	}

	private void login(HttpExchange ex, Map<String, List<String>> form) throws IOException {
		if (!USER.equals(first(form, "username")) || !PASSWORD.equals(first(form, "password"))) {
			send(ex, 200, page("Login", "<p class=\"error\">Login Failed: wrong user name or password</p>"));
			return;
		}
		Session s = new Session();
		s.user = USER;
		s.role = "Admin";
		s.loginTime = s.lastActivity = now();
		s.from = ex.getRemoteAddress().getAddress().getHostAddress();
		s.via = "Web";
		String id = UUID.randomUUID().toString();
		sessions.put(id, s);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
		ex.getResponseHeaders().add("Location", "/main_IBM3576.htm");
		send(ex, 302, page("Moved", "<a href=\"/main_IBM3576.htm\">continue</a>"));
	}

	private static String sessionId(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String cookie : header.split(";\\s*"))
				if (cookie.startsWith(COOKIE + "="))
					return cookie.substring(COOKIE.length() + 1);
		return null;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String first(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null ? "" : values.get(0);
	}

	/** A form field holding guids joined by ':'. */
	private static List<String> guidList(Map<String, List<String>> form, String name) {
		String v = first(form, name);
		return v.isEmpty() ? List.of() : Arrays.asList(v.split(":"));
	}

	private static void send(HttpExchange ex, int status, String html) throws IOException {
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String page(String title, String body) {
		return "<html>\n<head><title>" + title + "</title></head>\n<body>\n" + body + "\n</body>\n</html>\n";
	}

	private static String result(List<String> messages) {
		String text = messages.isEmpty() ? "Nothing selected" : String.join("; ", messages);
		return page("Result", "<form method=\"post\">\n<input type=\"hidden\" id=\"returnMessage\" name=\"returnMessage\" value=\""
				+ text + "\">\n</form>");
	}

	// ---- pages ----

	private static String span(String id, Object value) {
		return "<td class=\"table-cell\"><span dir=\"LTR\" class=\"txt\" id=\"" + id + "\">" + value + "</span></td>\n";
	}

	private static String txt(String id, Object value) {
		return "<td class=\"table-cell\"><span class=\"txt\" id=\"" + id + "\" dir=\"ltr\">" + value + "</span></td>\n";
	}

	private static String nowrap(Object value) {
		return "<td class=\"table-cell\" nowrap >" + value + "</td>\n";
	}

	private String dataCartridges() {
		StringBuilder b = new StringBuilder("<form name=\"cartForm\" method=\"post\" action=\"mc_cart_data_list.htm\">\n"
				+ "<select id=\"libView\" name=\"libView\">\n<option value=\"All Logical Libraries\">All Logical Libraries</option>\n");
		for (Library l : libraries)
			b.append("<option value=\"").append(l.name).append("\">").append(l.name).append("</option>\n");
		b.append("</select>\n<table>\n<tr><th>Select</th><th>Barcode</th><th>Logical Library</th><th>Media</th>"
				+ "<th>Slot Type</th><th>Location</th><th>Element Address</th><th>Encryption</th></tr>\n");
		for (Cartridge c : cartridges) {
			if (c.cleaning)
				continue;
			b.append("<tr class=\"table-row\">\n<td class=\"table-cell\"><input type=\"checkbox\" name=\"sourceSelect\" id=\"")
					.append(c.guid).append("\" value=\"").append(c.lib == null ? "" : c.lib.guid)
					.append("\" onclick=\"countSelected(this)\">").append(c.lib == null ? "<sup>*</sup>" : "").append("</td>\n")
					.append(txt("barcode", c.volser)).append(txt("logicallibrary", c.lib == null ? "Unassigned" : c.lib.name))
					.append(txt("mediatype", c.media)).append(txt("slottype", c.at.type)).append(txt("location", c.at.loc))
					.append(txt("EA", c.at.ea)).append(txt("encryption", c.encryption)).append("</tr>\n");
		}
		return page("Data Cartridges", b + "</table>\n<p><sup>*</sup> not assigned to a logical library</p>\n</form>");
	}

	private String driveSummary() {
		StringBuilder b = new StringBuilder("<table>\n<tr><th>Select</th><th>Location</th><th>Logical Library</th><th>Media</th>"
				+ "<th>Barcode</th><th>Element Address</th><th>Encryption</th><th>Status</th></tr>\n");
		// Each drive's status here reads Online, with a second line only while an open
		// intervention asks to clean that drive; a real library reports the drive's actual state,
		// which is not always online.
		for (Drive d : drives) {
			Cartridge c = in(d.slot);
			// a drive that an open intervention asks to clean shows it on a second line of its status
			boolean dirty = interventions.stream()
					.anyMatch(i -> i.state.equals("Open") && i.name.equals("Drive " + d.slot.loc + " needs cleaning"));
			b.append("<tr class=\"table-row\">\n<td class=\"table-cell\"><input type=\"hidden\" name=\"libGuid\" value=\"")
					.append(d.lib.guid).append("\"><input type=\"checkbox\" name=\"sourceSelect\" id=\"").append(d.guid)
					.append("\" value=\":").append(d.slot.loc).append(":\" onclick=\"countSelected(this)\"></td>\n")
					.append(span("location", d.slot.loc)).append(span("logicallibrary", d.lib.name)).append(span("mediatype", d.type))
					.append(span("volser", c == null ? "N/A" : c.volser)).append(span("EA", d.slot.ea))
					.append(span("encryption", d.lib.encryption)).append(span("status", dirty ? "Online<br>Needs cleaning" : "Online"))
					.append("</tr>\n");
		}
		return page("Drive Summary", b + "</table>");
	}

	private String driveFirmware(Map<String, List<String>> form) {
		List<String> types = drives.stream().map(d -> d.type).distinct().toList();
		List<String> asked = form.getOrDefault("typeView", List.of());
		String type = asked.isEmpty() ? types.get(0) : asked.get(asked.size() - 1);
		StringBuilder b = new StringBuilder("<form method=\"post\" action=\"sl_drive_firmware.htm\">\n"
				+ "<input type=\"hidden\" id=\"errorCode\" name=\"errorCode\" value=\"0\">\n"
				+ "<input type=\"hidden\" id=\"Message\" name=\"Message\" value=\"\">\n"
				+ "<input type=\"hidden\" id=\"numberSelected\" name=\"numberSelected\" value=\"0\">\n"
				+ "<input type=\"hidden\" id=\"returnMessage\" name=\"returnMessage\" value=\"\">\n"
				+ "<select id=\"typeView\" name=\"typeView\" onchange=\"submit()\">\n");
		for (String t : types)
			b.append("<option value=\"").append(t).append(t.equals(type) ? "\" selected >" : "\">").append(t).append("</option>\n");
		b.append("</select>\n<table>\n");
		for (Drive d : drives)
			if (d.type.equals(type))
				b.append("<tr class=\"table-row\">\n").append(nowrap(d.slot.loc)).append(nowrap(d.serial)).append(nowrap(d.lib.name))
						.append(nowrap(d.type)).append(nowrap("Fibre Channel")).append(nowrap(d.slot.ea))
						.append(nowrap(d.firmware)).append(nowrap("Online")).append("</tr>\n");
		return page("Drive Firmware", b + "</table>\n</form>");
	}

	private String logicalLibraries() {
		StringBuilder b = new StringBuilder("<table>\n");
		for (Library l : libraries) {
			long drivesOf = drives.stream().filter(d -> d.lib == l).count();
			long loaded = drives.stream().filter(d -> d.lib == l && in(d.slot) != null).count();
			b.append("<tr class=\"table-row\">\n").append(span("loglibname", l.name)).append(span("mtype", l.media))
					.append(span("mtype", count("Storage", l, false))).append(span("mtype", count("Storage", l, true)))
					.append(span("mtype", drivesOf)).append(span("mtype", loaded)).append(span("encryptmethod", l.encryption))
					.append(span("loglibemulation", "Native")).append(span("loglibstatus", "Online")).append("</tr>\n");
		}
		return page("Logical Libraries", b + "</table>");
	}

	private String loggedInUsers() {
		StringBuilder b = new StringBuilder("<table>\n");
		for (Session s : sessions.values()) {
			b.append("<tr>\n");
			String[][] cells = {{"username", s.user}, {"role", s.role}, {"logintime", s.loginTime},
					{"lastactiv", s.lastActivity}, {"loginloc", s.from}, {"logininterf", s.via}};
			for (String[] cell : cells)
				b.append("<td id=\"").append(cell[0]).append("\" class=\"table-cell\" nowrap>").append(cell[1]).append("</td>\n");
			b.append("</tr>\n");
		}
		return page("Logged In Users", b + "</table>");
	}

	private String fibreChannelPorts() {
		StringBuilder b = new StringBuilder("<table>\n");
		// Speed and topology settings are fixed text here, and the reported actual speed follows
		// only the drive type; a real library reports what each drive port actually negotiated.
		for (Drive d : drives)
			b.append("<tr class=\"table-row\">\n").append(span("loc", d.slot.loc)).append(span("drivename", d.lib.name))
					.append(span("mtype", d.type)).append(span("speed", "Auto")).append(span("topology", "Auto (L)"))
					.append(span("speed_actual", d.type.equals("LTO6") ? "8 Gb/s" : "4 Gb/s"))
					.append(span("topology_actual", "Point to Point")).append(span("wwn", d.wwn)).append("</tr>\n");
		return page("Drive Ports", b + "</table>");
	}

	private String ioStation() {
		long freeSlots = count("I/O Station", null, false) - count("I/O Station", null, true);
		StringBuilder b = new StringBuilder("<table>\n");
		for (Library l : libraries)
			b.append("<tr><td class=\"tbl2\" nowrap><span class=\"txt\" id=\"libloc\">").append(l.name)
					.append("</span></td><td class=\"tbl2\" nowrap><span class=\"txt\" id=\"shared\">").append(freeSlots)
					.append("</span></td></tr>\n");
		b.append("</table>\n<table>\n");
		for (Slot s : slots) {
			Cartridge c = in(s);
			if (s.type.equals("I/O Station") && c != null)
				b.append("<tr class=\"table-row\">\n<td class=\"table-cell\" nowrap>&nbsp;<span class=\"txt\" id=\"cartbarcode\">")
						.append(c.volser).append("</span></td>\n<td class=\"table-cell\" nowrap><span class=\"txt\" id=\"mtype\">")
						.append(c.cleaning ? "Cleaning" : c.lib == null ? "Unassigned" : c.lib.name)
						.append("</span></td>\n<td class=\"table-cell\" nowrap><span class=\"txt\" id=\"mtype\">").append(c.media)
						.append("</span></td>\n<td class=\"table-cell\" nowrap><span class=\"txt\" id=\"loc\">").append(s.loc)
						.append("</span></td>\n</tr>\n");
		}
		return page("I/O Station", b + "</table>");
	}

	private String cleaningCartridges() {
		StringBuilder b = new StringBuilder("<table>\n");
		for (Cartridge c : cartridges)
			if (c.cleaning && c.at.type.equals("Cleaning"))
				b.append("<tr class=\"table-row\">\n<td class=\"table-cell\"><input type=\"checkbox\" id=\"").append(c.guid)
						.append("\" name=\"sourceSelect\" value=\"1\"></td>\n").append(txt("cartbarcode", c.volser))
						.append(txt("cartname", "Shared")).append(txt("mtype", c.media)).append(txt("loc", c.at.loc))
						.append(txt("mtype", c.cleans)).append(txt("mtype", c.uses)).append("</tr>\n");
		return page("Cleaning Cartridges", b + "</table>");
	}

	private String libraryFirmware() {
		StringBuilder b = new StringBuilder("<table>\n");
		firmware.forEach((part, level) -> b.append("<tr><td class=\"table-cell\"><span class=\"f5\">").append(part)
				.append("</span></td><td class=\"table-cell\">").append(level).append("</td></tr>\n"));
		return page("Library Firmware", b + "</table>");
	}

	private String systemSummary() {
		long expired = cartridges.stream().filter(c -> c.cleaning && c.at.type.equals("Cleaning") && c.cleans <= 0).count();
		long loaded = drives.stream().filter(d -> in(d.slot) != null).count();
		return page("System Summary", section("I/O Slots", "Total", count("I/O Station", null, false), "Full",
				count("I/O Station", null, true))
				+ section("Cleaning Cartridge Slots", "Total", count("Cleaning", null, false), "Full",
						count("Cleaning", null, true), "Expired", expired)
				+ section("Drives", "Total", drives.size(), "Loaded", loaded)
				+ section("Storage Slots", "Licensed", count("Storage", null, false), "Full", count("Storage", null, true))
				+ section("Unlicensed Resources", "Storage Slots", unlicensedSlots));
	}

	private static String section(String title, Object... pairs) {
		StringBuilder b = new StringBuilder("<table title=\"" + title + "\">\n");
		for (int i = 0; i < pairs.length; i += 2)
			b.append("<tr><td><span class=\"txt\">").append(pairs[i]).append("</span></td><td><span class=\"txt\">")
					.append(pairs[i + 1]).append("</span></td></tr>\n");
		return b + "</table>\n";
	}

	private String interventions(Map<String, List<String>> form) {
		String view = form.containsKey("stateView") ? first(form, "stateView") : "Open";
		StringBuilder b = new StringBuilder("<form method=\"post\" action=\"sl_op_intervention_list.htm\">\n"
				+ "<select id=\"stateView\" name=\"stateView\">\n<option value=\"Open\">Open</option>\n"
				+ "<option value=\"Closed\">Closed</option>\n<option value=\"All\">All</option>\n</select>\n<table>\n");
		for (Intervention i : interventions)
			if (view.equals("All") || view.equals(i.state))
				b.append("<tr class=\"table-row\">\n").append(span("loc", i.number)).append(span("drivename", i.name))
						.append(span("mtype", i.state)).append(span("mtype", i.priority)).append(span("mtype", i.type))
						.append(span("flevel", i.created)).append(span("flevel", i.updated)).append("</tr>\n");
		return page("Operator Interventions", b + "</table>\n</form>");
	}

	private String serviceDrives() {
		StringBuilder b = new StringBuilder("<table>\n");
		for (Drive d : drives)
			b.append("<tr class=\"table-row\">\n<td class=\"table-cell\"><input type=\"hidden\" name=\"drvGuid\" value=\"")
					.append(d.guid).append("\"><input type=\"radio\" name=\"drive\"></td>\n").append(nowrap(d.slot.loc))
					.append(nowrap(d.serial)).append(nowrap(d.lib.name)).append(nowrap(d.type)).append(nowrap(d.firmware))
					.append(nowrap("Online")).append(nowrap("Power On")).append(nowrap(d.lastReset)).append("</tr>\n");
		return page("Service Drives", b + "</table>");
	}

	// ---- actions ----

	private String unload(Map<String, List<String>> form) {
		List<String> messages = new ArrayList<>();
		for (String g : guidList(form, "driveGuid")) {
			Drive d = driveByGuid(g);
			Cartridge c = d == null ? null : in(d.slot);
			Slot to = c == null ? null : free("Storage", c.lib);
			if (d == null)
				messages.add("Drive " + g + " does not exist");
			else if (c == null)
				messages.add("Drive " + d.slot.loc + " is empty");
			else if (to == null)
				messages.add("No free storage slot for " + c.volser + " from drive " + d.slot.loc);
			else {
				c.at = to;
				messages.add("Drive " + d.slot.loc + " unloaded " + c.volser + " to storage slot " + to.loc);
			}
		}
		return result(messages);
	}

	private String clean(Map<String, List<String>> form) {
		Drive d = driveByGuid(first(form, "driveGuid"));
		Cartridge cleaner = cartridges.stream().filter(c -> c.cleaning && c.at.type.equals("Cleaning") && c.cleans > 0)
				.findFirst().orElse(null);
		if (d == null)
			return result(List.of("Drive " + first(form, "driveGuid") + " does not exist"));
		if (in(d.slot) != null)
			return result(List.of("Drive " + d.slot.loc + " holds " + in(d.slot).volser + " and cannot be cleaned"));
		if (cleaner == null)
			return result(List.of("No cleaning cartridge with cleans left"));
		cleaner.cleans--;
		cleaner.uses++;
		closeInterventions("Drive " + d.slot.loc);
		return result(List.of("Drive " + d.slot.loc + " cleaned with " + cleaner.volser + ", " + cleaner.cleans
				+ " cleans left"));
	}

	private String reset(Map<String, List<String>> form) {
		Drive d = driveByGuid(first(form, "driveGuid"));
		if (d == null)
			return result(List.of("Drive " + first(form, "driveGuid") + " does not exist"));
		d.lastReset = now();
		return result(List.of("Drive " + d.slot.loc + " (serial " + d.serial + ") was reset"));
	}

	private String removeData(Map<String, List<String>> form) {
		List<String> messages = new ArrayList<>();
		for (String g : guidList(form, "srcGuids"))
			toIoStation(cartridgeByGuid(g), g, messages);
		return result(messages);
	}

	private String removeCleaning(Map<String, List<String>> form) {
		List<String> messages = new ArrayList<>();
		for (String g : guidList(form, "srcGuid")) {
			Cartridge c = cartridgeByGuid(g);
			if (toIoStation(c, g, messages))
				closeInterventions("Cleaning cartridge " + c.volser);
		}
		return result(messages);
	}

	private boolean toIoStation(Cartridge c, String guid, List<String> messages) {
		Slot io = free("I/O Station", null);
		if (c == null)
			messages.add("Cartridge " + guid + " does not exist");
		else if (io == null)
			messages.add("The I/O station is full, " + c.volser + " stays in " + c.at.loc);
		else {
			c.at = io;
			messages.add(c.volser + " moved to I/O station slot " + io.loc);
			return true;
		}
		return false;
	}

	private String assignLibrary(Map<String, List<String>> form) {
		StringBuilder b = new StringBuilder("<form method=\"post\" action=\"mc_cart_move_any.htm\">\n<p>"
				+ guidList(form, "srcGuids").size() + " cartridge(s) selected</p>\n<select id=\"destlibGuid\" name=\"destlibGuid\">\n");
		for (Library l : libraries)
			b.append("<option value=\"").append(l.guid).append("\">").append(l.name).append("</option>\n");
		return page("Assign Logical Library", b + "</select>\n</form>");
	}

	private String moveToLibrary(Map<String, List<String>> form) {
		Library dest = libraries.stream().filter(l -> l.guid.equals(first(form, "destlibGuid"))).findFirst().orElse(null);
		List<String> messages = new ArrayList<>();
		for (String g : guidList(form, "srcGuids")) {
			Cartridge c = cartridgeByGuid(g);
			Slot to = free("Storage", dest);
			if (dest == null)
				messages.add("Logical library " + first(form, "destlibGuid") + " does not exist");
			else if (c == null || c.cleaning)
				messages.add("Cartridge " + g + " does not exist");
			else if (!c.at.type.equals("Storage"))
				messages.add(c.volser + " is not in a storage slot");
			else if (c.lib == dest)
				messages.add(c.volser + " is already in " + dest.name);
			else if (to == null)
				messages.add(dest.name + " has no free storage slot for " + c.volser);
			else {
				c.lib = dest;
				c.at = to;
				messages.add(c.volser + " assigned to " + dest.name + " in slot " + to.loc);
			}
		}
		return result(messages);
	}
}
