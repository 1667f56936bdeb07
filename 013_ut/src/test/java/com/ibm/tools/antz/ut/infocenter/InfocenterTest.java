/*
 * Tests the infocenter tasks of the antz antlib: registering and announcing an infocenter over
 * JMS, starting and stopping a help server through the IC_start.sh and IC_end.sh scripts of
 * stubs/infocenter, putting a document to an HTTP registry, and assembling platform folders with
 * makeinfocenter. An ActiveMQ broker, started once for the class, listens on the fixed address the
 * tasks send to. An in-VM subscriber to the Infocenter topic collects every message into a shared
 * queue, which each test clears first and reads with message. Help servers run as separate
 * processes on a free port and are found by their command line, so each test that starts one ends
 * it in a finally block.
 */
package com.ibm.tools.antz.ut.infocenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.tools.antz.ut.AntHarness;

import stubs.infocenter.HelpServer;
import stubs.infocenter.Registry;

/**
 * The infocenter tasks run in Ant through the antlib, against a broker embedded on the address the
 * tasks name (tcp://127.0.0.1:8014), the help server stand-in of stubs/infocenter and the registry
 * stand-in; then the error paths their code checks.
 */
class InfocenterTest {

    private static BrokerService broker;
    private static Connection subscriber;
    /**
     * Filled by the listener thread and drained by the tests; it is static because the
     * subscription outlives each test.
     */
    private static final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();

    @TempDir
    File dir;

    /**
     * Rebuilt before each test over that test's temporary folder.
     */
    private AntHarness ant;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("infocenter-test");
        // Nothing is kept between runs, and no JMX or shutdown hook is left behind.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.addConnector("tcp://127.0.0.1:8014");
        broker.start();
        // start may return before the broker accepts connections.
        broker.waitUntilStarted();
        // create=false attaches to the running broker instead of making a new embedded one.
        subscriber = new ActiveMQConnectionFactory("vm://infocenter-test?create=false").createConnection();
        subscriber.start();
        final Session session = subscriber.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // A topic delivers only to subscribers present when a message is sent, so the consumer is
        // in place before any test runs.
        session.createConsumer(session.createTopic("Infocenter")).setMessageListener(messages::add);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        // The subscriber closes before the broker stops.
        subscriber.close();
        broker.stop();
        broker.waitUntilStopped();
    }

    @BeforeEach
    void clearMessages() {
        // Drops messages left by an earlier test, so message returns only this test's messages.
        messages.clear();
        ant = new AntHarness(dir);
    }

    private static Message message() throws InterruptedException {
        // Waits up to 10 seconds; poll gives null on timeout, which fails the assertion.
        final Message message = messages.poll(10, TimeUnit.SECONDS);
        assertNotNull(message, "no message on the Infocenter topic");
        return message;
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port; the socket closes again before a test uses the
        // number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** HTTP answer code of a GET, -1 when nothing answers. */
    private static int get(final String url) {
        try {
            // A one-second connect timeout applies, and redirects come back as their own 3xx code.
            // A refused connection lands in the catch and returns -1.
            final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(1000);
            http.setInstanceFollowRedirects(false);
            final int code = http.getResponseCode();
            http.disconnect();
            return code;
        } catch (final IOException e) {
            return -1;
        }
    }

    private static String body(final String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean serving(final int port) {
        // Matches any process whose command line contains "-port " and the number, so 4512 also
        // matches -port 45123. An unknown command line counts as empty.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("-port " + port));
    }

    private static void awaitServer(final int port) throws InterruptedException {
        // Up to 200 tries 100 ms apart, about 20 seconds, before the final assert.
        for (int i = 0; i < 200 && get("http://127.0.0.1:" + port + "/help/") != 200; i++) Thread.sleep(100);
        assertEquals(200, get("http://127.0.0.1:" + port + "/help/"));
    }

    /** Ends the help servers on the port a test started, if the test did not stop them itself. */
    private static void killServers(final int port) {
        // Uses the same match as serving and kills without waiting for a clean end.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("-port " + port))
                .forEach(ProcessHandle::destroyForcibly);
    }

    /** A copy of the help system stand-in stubs/infocenter whose IC.ini names the port, this java and the stubs. */
    private File helpSystem(final int port) throws Exception {
        final File ic = new File(dir, "ic");
        ic.mkdirs();
        for (final String script : new String[] {"IC_start.sh", "IC_end.sh"}) {
            // COPY_ATTRIBUTES keeps the scripts' execute permission.
            Files.copy(new File("../stubs/infocenter", script).toPath(), new File(ic, script).toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
        // The port line follows the java and classpath lines of ini.
        ant.write("ic/IC.ini", ini() + "port=" + port + "\n");
        return ic;
    }

    private static String ini() throws Exception {
        // Names the java running this test and the folder or jar holding HelpServer, so the
        // scripts start the server with the same classes.
        return "java=" + ProcessHandle.current().info().command().orElse("java") + "\nclasspath="
                + new File(HelpServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + "\n";
    }

    @Test
    void registerinfocenterSendsTheInfocenterToTheBroker() throws Exception {
        // The timestamp, given as text, arrives as a long property, and the port as an int.
        ant.run("<target name=\"t\"><antz:registerinfocenter host=\"docs.example\" port=\"9090\" icpath=\"help/index.jsp\""
                + " directory=\"/srv/ic\" version=\"1.0\" path=\"docs/help\" bluegroups=\"owners=docgrp\" contacts=\"lead=docteam\""
                + " project=\"Docs\" build=\"b7\" description=\"Doc set\" timestamp=\"1234\"/></target>", "t");
        final Message m = message();
        assertEquals("docs.example", m.getStringProperty("host"));
        assertEquals(9090, m.getIntProperty("port"));
        assertEquals("lead=docteam", m.getStringProperty("contacts"));
        assertEquals(1234L, m.getLongProperty("timestamp"));
        assertTrue(ant.log.toString().contains("Infocenter register request sent"), ant.log.toString());
    }

    @Test
    void startinfocenterStartsTheServerAndAnnouncesIt() throws Exception {
        final int port = freePort();
        final File ic = helpSystem(port);
        try {
            // The attributes friendly_name and desc arrive as the properties friendly_name and
            // description.
            ant.run("<target name=\"t\"><antz:startinfocenter dir=\"" + ic.getAbsolutePath() + "\" port=\"" + port + "\""
                    + " friendly_name=\"Docs IC\" project=\"Docs\" build=\"b7\" desc=\"Doc set\" bluegroups=\"docgrp\"/></target>", "t");
            final Message m = message();
            assertEquals(port, m.getIntProperty("port"));
            assertEquals("Docs IC", m.getStringProperty("friendly_name"));
            assertEquals("Docs", m.getStringProperty("project"));
            assertEquals("b7", m.getStringProperty("build"));
            assertEquals("Doc set", m.getStringProperty("description"));
            assertEquals("docgrp", m.getStringProperty("bluegroups"));
            // The message is checked first; the server may still be starting, so the test waits
            // for it.
            awaitServer(port);
            // The help page names the folder the server runs from, which shows it started in ic.
            assertTrue(body("http://127.0.0.1:" + port + "/help/").contains(ic.getCanonicalPath()));
            assertTrue(ant.log.toString().contains("Infocenter started"), ant.log.toString());
        } finally {
            killServers(port);
        }
    }

    @Test
    void stopinfocenterStopsTheServerAlsoWhenIcEndLeavesItRunning() throws Exception {
        final int port = freePort();
        final File ic = helpSystem(port);
        final String stop = "<target name=\"t\"><antz:stopinfocenter dir=\"ic\" port=\"" + port + "\"/></target>";
        try {
            // The script starts the server directly, so the task meets a server it did not start.
            new ProcessBuilder(new File(ic, "IC_start.sh").getAbsolutePath()).start().waitFor();
            awaitServer(port);
            ant.run(stop, "t");
            // No process matches the port and no connection is answered.
            assertFalse(serving(port));
            assertEquals(-1, get("http://127.0.0.1:" + port + "/help/"));
            assertTrue(ant.log.toString().contains("Successfully stopped information center"), ant.log.toString());
            // IC_end.sh stopped the server, so the task needed no forced kill.
            assertFalse(ant.log.toString().contains("Forcefully"), ant.log.toString());

            // without IC.pid, IC_end.sh cannot tell which server to stop: the task kills it by its port
            new ProcessBuilder(new File(ic, "IC_start.sh").getAbsolutePath()).start().waitFor();
            awaitServer(port);
            // IC.pid is the file IC_end.sh reads to find the server.
            assertTrue(new File(ic, "IC.pid").delete());
            // Cleared so the checks below see only the second stop.
            ant.log.setLength(0);
            ant.run(stop, "t");
            assertFalse(serving(port));
            assertTrue(ant.log.toString().contains("IC_end.sh did not stop the infocenter"), ant.log.toString());
            assertTrue(ant.log.toString().contains("Successfully stopped information center"), ant.log.toString());
        } finally {
            killServers(port);
        }
    }

    @Test
    void infocenterPutsTheDocumentToTheRegistry() throws Exception {
        // Port 0 lets the registry pick a free port, read back through port().
        final Registry registry = new Registry(0);
        try {
            ant.run("<target name=\"t\"><antz:infocenter registerurl=\"http://127.0.0.1:" + registry.port() + "/infocenters\""
                    + " url=\"http://docs.example:9090/docs/help\" project=\"Docs\" build=\"b7\" buildnumber=\"42\""
                    + " buildtimestamp=\"2001-02-03 01:02:03.0\" description=\"Doc set\"/></target>", "t");
            // The registry answers a GET with what was put to it.
            final String held = body("http://127.0.0.1:" + registry.port() + "/infocenters");
            assertTrue(held.contains("<url>http://docs.example:9090/docs/help</url>"), held);
            assertTrue(held.contains("<project>Docs</project>"), held);
            assertTrue(held.contains("<build>b7</build>"), held);
            assertTrue(held.contains("<description>Doc set</description>"), held);
            assertTrue(held.contains("<build_number>42</build_number>"), held);
            assertTrue(held.contains("<build_timestamp>2001-02-03 01:02:03.0</build_timestamp>"), held);
            // The task logs the HTTP status code and its message.
            assertTrue(ant.log.toString().contains("200 : OK"), ant.log.toString());
        } finally {
            registry.stop();
        }
    }

    @Test
    void makeinfocenterAssemblesThePlatformFolderAndRegistersIt() throws Exception {
        ant.write("src/doc.a/index.html", "<html>A</html>");
        ant.write("shared/doc.b/index.html", "<html>B</html>");
        ant.write("mods/readme.txt", "changed");
        // ini names this java and the HelpServer classes; the host's settings are appended to it
        // in each IC.ini.
        ant.write("ic.ini", ini());
        final Registry registry = new Registry(0);
        try {
            // the registry is named by idoc.registerurl set in this build; the default from idocserver has no server
            ant.run("<target name=\"t\"><property name=\"idoc.registerurl\" value=\"http://127.0.0.1:" + registry.port() + "/infocenters\"/>"
                    + "<antz:makeinfocenter version=\"1.0\" platforms=\"linux,windows\" builddir=\"out\" linuxdir=\"ic-linux\">"
                    + "<plugins><fileset dir=\"src\"/></plugins>"
                    + "<plugins link=\"shared:../shared-ic\"><fileset dir=\"shared\"/></plugins>"
                    + "<scripts ini=\"ic.ini\"><fileset dir=\"" + new File("../stubs/infocenter").getAbsolutePath() + "\" includes=\"IC_*.sh\"/></scripts>"
                    + "<modifications platform=\"linux\"><fileset dir=\"mods\"/></modifications>"
                    + "<customization plugin=\"doc.a\" helphome=\"doc.a/index.html\" banner=\"doc.a/banner.gif\"/>"
                    + "<locales main=\"en-US\" list=\"en-US de-DE\"/>"
                    + "<updatesite name=\"Docs site\" url=\"http://docs.example/site\"/>"
                    + "<index locales=\"en\"/>"
                    + "<commandline><arg value=\"-noexec\"/><jvmarg value=\"-Xmx64m\"/></commandline>"
                    + "<host host=\"127.0.0.1\" port=\"9090\" name=\"docs\" description=\"Doc set\" idoc=\"true\""
                    + " idocserver=\"127.0.0.1:" + freePort() + "\"/>"
                    + "</antz:makeinfocenter></target>", "t");

            // Plugins of the element without link go straight into the platform's plugins folder.
            assertEquals("<html>A</html>", ant.read("ic-linux/plugins/doc.a/index.html"));
            // The link shared:../shared-ic writes links/shared.link pointing at ../shared-ic, and
            // those plugins go under its eclipse/plugins.
            assertEquals("path=../shared-ic", ant.read("ic-linux/links/shared.link"));
            assertEquals("<html>B</html>", ant.read("shared-ic/eclipse/plugins/doc.b/index.html"));
            // The copied scripts keep their execute bit.
            assertTrue(new File(dir, "ic-linux/IC_start.sh").canExecute());
            assertEquals("changed", ant.read("ic-linux/readme.txt"));
            // The host's port comes first, then the jvmarg and arg values, each quoted between
            // spaces.
            assertTrue(ant.read("ic-linux/IC.ini").endsWith("port=9090\njvmargs= \"-Xmx64m\" \nargs= \"-noexec\" \n"),
                    ant.read("ic-linux/IC.ini"));
            final String settings = ant.read("ic-linux/infocenter.properties");
            // banner.height=44 and index.auto=true appear even though no attribute sets them.
            for (final String setting : new String[] {"customisation.plugin.id=doc.a", "help_home=doc.a/index.html",
                    "banner=doc.a/banner.gif", "banner.height=44", "locale.main=en-US", "locale.list=en-US de-DE",
                    "updatesite.name=Docs site", "index.auto=true", "index.locales=en"}) {
                assertTrue(settings.contains(setting + "\n"), setting + " in " + settings);
            }
            // linuxdir places the linux folder at ic-linux, while windows goes under builddir as
            // out/windows.
            assertEquals("<html>A</html>", ant.read("out/windows/plugins/doc.a/index.html"));
            // Modifications for linux are not applied to the windows folder.
            assertFalse(new File(dir, "out/windows/readme.txt").exists());

            final Message m = message();
            // directory is the absolute linux folder; path joins the host name docs to help.
            assertEquals(new File(dir, "ic-linux").getAbsolutePath(), m.getStringProperty("directory"));
            assertEquals("docs/help", m.getStringProperty("path"));
            assertEquals("1.0", m.getStringProperty("version"));
            assertTrue(body("http://127.0.0.1:" + registry.port() + "/infocenters")
                    .contains("<url>http://127.0.0.1:9090/docs/help</url>"));
        } finally {
            registry.stop();
        }
    }

    @Test
    void errorPathsOfTheTasks() throws Exception {
        BuildException e = assertThrows(BuildException.class,
                () -> ant.run("<target name=\"t\"><antz:registerinfocenter host=\"h\"/></target>", "t"));
        assertEquals("Must set a port to register the information center", e.getMessage());
        assertTrue(messages.isEmpty());

        e = assertThrows(BuildException.class,
                () -> ant.run("<target name=\"t\"><antz:makeinfocenter platforms=\"linux\"/></target>", "t"));
        assertEquals("No version supplied", e.getMessage());

        e = assertThrows(BuildException.class,
                () -> ant.run("<target name=\"t\"><antz:makeinfocenter version=\"9.9\" platforms=\"linux\"/></target>", "t"));
        // 9.9 has no build file, while 1.0 does.
        assertEquals("No buildfile for version: 9.9", e.getMessage());

        // the deprecated attribute has made the customization already
        e = assertThrows(BuildException.class, () -> ant.run("<target name=\"t\"><antz:makeinfocenter version=\"1.0\""
                + " platforms=\"linux\" helphome=\"a/b.html\"><customization plugin=\"p\"/></antz:makeinfocenter></target>", "t"));
        assertTrue(e.getMessage().contains("Cannot use more than one customization element"), e.getMessage());

        final Registry registry = new Registry(0);
        try {
            e = assertThrows(BuildException.class, () -> ant.run("<target name=\"t\"><antz:infocenter registerurl=\"http://127.0.0.1:"
                    + registry.port() + "/nowhere\" url=\"http://h/ic\"/></target>", "t"));
            assertEquals("Invalid http response 404 : Not Found", e.getMessage());
        } finally {
            registry.stop();
        }
    }

    @Test
    void stopinfocenterLeavesAnInfocenterWhosePortStartsWithTheGivenOne() throws Exception {
        final int port = freePort();
        final File ic = helpSystem(port);
        try {
            new ProcessBuilder(new File(ic, "IC_start.sh").getAbsolutePath()).start().waitFor();
            awaitServer(port);
            // port / 10 drops the last digit, so 45123 gives 4512. "-port 4512" is part of "-port
            // 45123", so the task must match the whole number and leave the server running.
            ant.run("<target name=\"t\"><antz:stopinfocenter dir=\"ic\" port=\"" + port / 10 + "\"/></target>", "t");
            assertTrue(ant.log.toString().contains("Infocenter not running, nothing to stop."), ant.log.toString());
            // The server on the real port still answers.
            assertEquals(200, get("http://127.0.0.1:" + port + "/help/"));
        } finally {
            killServers(port);
        }
    }
}
