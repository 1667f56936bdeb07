/*
 * End-to-end tests of the program's file jobs, driven through App in this JVM and, where a job
 * must outlive a restart, through Fresh.main in a second JVM whose exit code and log decide the
 * outcome. Helpers answer AWT file dialogs by typing a path, wait for menu worker threads to end,
 * compile sources with BeanFactoryUtil and build throwaway folders beside the working folder. The
 * later tests check lower-level rules directly: template token substitution, the palette file
 * format and deserialization through ObjectInputStreamWithLoader.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The file jobs: save and open a project, import a bean jar, serialize a bean, save as composite
 * bean, ContainerGenerator.main; then the rules they rest on. A "fresh start" is a second JVM
 * (Fresh.main) in a working folder, as the README's start.
 */
@Timeout(180)
class FileJobsTest {
    @BeforeAll
    static void setUp() throws IOException {
        // the file dialogs are AWT's own, so a test can answer them
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        // The copy expects templates/ to exist in the working folder, since Files.copy does not
        // create it; REPLACE_EXISTING lets repeated runs overwrite earlier copies, and a missing
        // source folder makes listFiles return null so setup fails.
        App.start();
        // the shipped templates into the test's working folder
        for (File t : new File("../../work/templates").listFiles((d, n) -> n.startsWith("BeanContainer")))
            Files.copy(t.toPath(), new File("templates", t.getName()).toPath(),
                       java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Answers the file dialog the program shows: types the file's path and presses Open or Save. */
    static void answer(File f) {
        FileDialog fd = (FileDialog) App.showing(FileDialog.class);
        App.waitFor(() -> App.findIn(fd, Button.class) != null);     // it has built its parts
        App.settle();
        // A one-element array carries the field out of the lambda, which runs on the event thread
        // through App.edt and cannot assign a local; if the dialog has no TextField, name[0] stays
        // null and setText throws.
        TextField[] name = new TextField[1];
        App.edt(() -> {
            for (java.awt.Component c : fd.getComponents())
                if (c instanceof TextField)
                    name[0] = (TextField) c;            // the last one takes the file name
            name[0].setText(f.getAbsolutePath());
        });
        // Presses the Button that App.findIn returns, taken to be Open or Save, and then waits out
        // any menu work the choice starts.
        App.press(App.findIn(fd, Button.class));
        idle();
    }

    /** Waits (longer than App.waitFor: compiling takes a while) until the menu's work is done. */
    static void idle() {
        // Polls for up to 90 seconds, settling between checks, while any live thread is a
        // MenuWorkerThread; e.g. a compile that ends after 30 seconds returns then, while one
        // still running at 90 seconds fails the test.
        long end = System.currentTimeMillis() + 90000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof MenuWorkerThread)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("menu work not done in time");
            App.settle();
        }
        // The final settle runs even when no worker was ever seen, so callers always get at least
        // one settle before checking results.
        App.settle();
    }

    /**
     * Gives an empty folder of that name beside the working folder, e.g. fresh("import") yields
     * the canonical ../import with whatever an earlier run left there deleted.
     */
    static File fresh(String name) throws IOException {
        File dir = new File("../" + name).getCanonicalFile();
        deleteAll(dir);
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty folder; a plain or missing file
     * has null listFiles and is just deleted, and failed deletes are ignored.
     */
    static void deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids)
                deleteAll(k);
        f.delete();
    }

    /** Runs Fresh.main with the arguments in a new JVM in dir (the working folder on its class path). */
    static String startFresh(File dir, String... args) throws Exception {
        // The class path starts with "." so the child, whose working folder is dir, sees classes
        // and files placed there; this JVM's entries follow, made absolute because relative ones
        // would resolve against dir.
        StringBuilder cp = new StringBuilder(".");
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
            cp.append(File.pathSeparator).append(new File(e).getAbsolutePath());
        // The child gets the same AWT file-dialog property that setUp sets here, so answer works
        // in it too, and runs Fresh with args appended after the class name.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp.toString(),
            "-Dsun.awt.disableGtkFileDialogs=true", Fresh.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File log = new File(dir, "fresh.log");
        // Output and errors go to dir/fresh.log rather than a pipe, so a chatty child cannot stall
        // on a full buffer, and the log becomes the assertion message.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 120 seconds is killed; the second waitFor then waits for it
        // to end, and its exit value must be 0 or the test fails showing the log.
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        String out = Files.readString(log.toPath());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Compiles the source of the class into dir. */
    static void compile(File dir, String className, String source) throws IOException {
        // The source goes under dir at its package path, e.g. loaded.Thing becomes
        // dir/loaded/Thing.java, and -d puts the class at dir/loaded/Thing.class; a false from
        // BeanFactoryUtil.compile fails the test.
        File src = new File(dir, className.replace('.', '/') + ".java");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), source);
        assertTrue(BeanFactoryUtil.compile(new String[] {"-d", dir.getPath(), src.getPath()}));
    }

    /** Presses the palette button of the bean and drags out its rectangle on the canvas. */
    static Wrapper insertFromPalette(Panel palette, int index, Rectangle r) {
        // The count is read before the press so the new wrapper can be taken as the component at
        // index n once the count grows by one.
        int n = App.canvas().getComponentCount();
        // The press arms insertion and the crosshair cursor shows it took; the drag then runs
        // corner to corner, e.g. Rectangle(30, 30, 80, 30) drags from (30, 30) to (110, 60).
        App.mouse(palette.getComponent(index), MouseEvent.MOUSE_PRESSED, 5, 5, 0);
        App.waitFor(() -> App.start().getComponentFrame().getCursor().getType() == Cursor.CROSSHAIR_CURSOR);
        App.settle();
        App.drag(App.canvas(), r.x, r.y, r.x + r.width, r.y + r.height);
        App.waitFor(() -> App.canvas().getComponentCount() == n + 1);
        App.settle();
        return (Wrapper) App.canvas().getComponent(n);
    }

    /**
     * Presses OK on the showing MessageDialog and waits until it is hidden, so the next step never
     * runs while it is still up.
     */
    static void dismissMessage() {
        MessageDialog d = (MessageDialog) App.showing(MessageDialog.class);
        App.press(d.okButton);
        App.waitFor(() -> !d.isShowing());
    }

    /**
     * Returns the first canvas bean of the type in getBeans order, or fails; Fresh.open uses it
     * because it has no wrappers of its own at hand.
     */
    static <T> T bean(Class<T> type) {
        for (Object b : App.canvas().getBeans())
            if (type.isInstance(b))
                return type.cast(b);
        throw new AssertionError("no " + type.getName() + " on the canvas");
    }

    @Test
    void savedProjectOpensInAFreshStartWithItsBeansPropertiesAndConnection() throws Exception {
        App.reset();
        // Builds a Button labelled Clear and a List with two items, then connects the button's
        // action to the list's removeAll, so the save holds one connection along with the beans.
        Wrapper bw = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper lw = App.insert("java.awt.List", new Rectangle(200, 20, 100, 80));
        Button button = (Button) bw.getContents();
        java.awt.List list = (java.awt.List) lw.getContents();
        // Bean changes go through App.edt so they run on the event thread.
        App.edt(() -> {
            button.setLabel("Clear");
            list.add("one");
            list.add("two");
        });
        // The action event set is found by introspection; its first listener method is
        // actionPerformed, the only method of ActionListener.
        EventSetDescriptor action = Arrays.stream(Introspector.getBeanInfo(Button.class).getEventSetDescriptors())
                                          .filter(e -> e.getName().equals("action")).findFirst().get();
        App.start().handleEventHookupCreate(action, action.getListenerMethods()[0], button, list,
                                            java.awt.List.class.getMethod("removeAll"));
        // Waits until the model counts the new connection before saving.
        App.waitFor(() -> App.model().getNumHookups() == 1);

        File project = new File("saved.bf").getAbsoluteFile();
        // Any old project file is removed first, so isFile below proves that this save wrote it.
        project.delete();
        App.choose("Save Project As...");
        answer(project);
        assertTrue(project.isFile());
        // the fresh start gets the connection's adapter from the project alone
        List<String> adapters = new ArrayList<>();
        // The project is read as a jar, and its entries under tmp/sun/beanbox/ are collected as
        // the connection's adapter files.
        try (JarFile jar = new JarFile(project)) {
            jar.stream().map(ZipEntry::getName).filter(n -> n.startsWith("tmp/sun/beanbox/")).forEach(adapters::add);
        }
        assertFalse(adapters.isEmpty());
        // With those paths deleted from the working folder, the fresh start can only have them
        // back by taking them from the project, which the check after it asserts.
        for (String a : adapters)
            new File(a).delete();
        // Runs Fresh.open in a second JVM in the current folder; a non-zero exit fails here.
        startFresh(new File("."), "open", project.getPath());
        for (String a : adapters)
            assertTrue(new File(a).isFile(), a);
    }

    /** A bean jar as a user gets one: a plain bean and a serialized prototype of it. */
    static File gadgetJar(File dir) throws Exception {
        // Dial is compiled into dir/classes, and the manifest marks both the class and RedDial.ser
        // with Java-Bean: True, following the JavaBeans jar convention.
        File classes = new File(dir, "classes");
        compile(classes, "gadgets.Dial", "package gadgets;\n"
                + "public class Dial extends java.awt.Label {\n    public Dial() { super(\"dial\"); }\n}\n");
        File jar = new File(dir, "gadgets.jar");
        Manifest mf = new Manifest(new ByteArrayInputStream(
            ("Manifest-Version: 1.0\n\nName: gadgets/Dial.class\nJava-Bean: True\n\n"
             + "Name: gadgets/RedDial.ser\nJava-Bean: True\n\n").getBytes()));
        // A separate loader over the classes folder is needed because gadgets.Dial is not on the
        // test's class path; the prototype is a Dial whose text is set to "red" and written
        // straight into its jar entry.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {classes.toURI().toURL()});
             JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            out.putNextEntry(new ZipEntry("gadgets/Dial.class"));
            out.write(Files.readAllBytes(new File(classes, "gadgets/Dial.class").toPath()));
            Label red = (Label) cl.loadClass("gadgets.Dial").getDeclaredConstructor().newInstance();
            red.setText("red");
            out.putNextEntry(new ZipEntry("gadgets/RedDial.ser"));
            // The ObjectOutputStream wraps the jar stream and is only flushed, never closed, so
            // the jar stays open until try-with-resources closes it with its entries complete.
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(red);
            oos.flush();
        }
        return jar;
    }

    @Test
    void importedBeanJarFillsThePaletteAgainAfterExitAndStart() throws Exception {
        // The import runs in a fresh start in an emptied ../import, and the palette file must then
        // hold gadgets.jar:Gadgets on a line after the first one, since the match includes the
        // newline before it.
        File work = fresh("import");
        File jar = gadgetJar(new File(work, "download"));
        startFresh(work, "import", jar.getPath());
        String palette = Files.readString(new File(work, "beans/.beans").toPath());
        assertTrue(palette.contains("\ngadgets.jar:Gadgets"), palette);
        // as the import's message says: the jar goes into beans/ to be loaded at the start
        Files.copy(jar.toPath(), new File(work, "beans/gadgets.jar").toPath());
        // A second fresh start in the same folder, with the jar now in beans/, must rebuild the
        // Gadgets palette from it alone.
        startFresh(work, "palette");
    }

    /**
     * Fresh.serialize runs in an emptied ../serialize, so the .ser file it checks can only come
     * from that run.
     */
    @Test
    void serializedBeanIsInsertedAgainFromItsPrototype() throws Exception {
        startFresh(fresh("serialize"), "serialize");
    }

    @Test
    void saveAsCompositeBeanJarsContainerBeanInfoAppletAndManifest() throws Exception {
        App.reset();
        // Old output is cleared so the jar and the HTML checked below come from this save.
        deleteAll(new File("composite"));
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(20, 80, 100, 30));
        App.edt(() -> {
            ((Button) a.getContents()).setLabel("one");
            ((TextField) b.getContents()).setText("two");
        });
        // one connection: the button's action hides the text field
        EventSetDescriptor action = Arrays.stream(Introspector.getBeanInfo(Button.class).getEventSetDescriptors())
                                          .filter(e -> e.getName().equals("action")).findFirst().get();
        // The count is taken before the hookup so the wait below sees exactly one new connection.
        int hookups = App.model().getNumHookups();
        App.start().handleEventHookupCreate(action, action.getListenerMethods()[0], a.getContents(), b.getContents(),
                                            TextField.class.getMethod("hide"));
        App.waitFor(() -> App.model().getNumHookups() == hookups + 1);
        // Both wrappers are selected, and the menu item is polled until it is enabled before it is
        // chosen.
        App.selection().setSelection(new Object[] {a, b});
        App.waitFor(() -> App.findMenuItem("Save As Composite Bean...").isEnabled());
        App.choose("Save As Composite Bean...");
        // The text fields are taken at the odd indices 1, 3, 5 and 7 (2 * i + 1) of the dialog's
        // first child; the first holds the name and the second the package.
        ProjectInfoDialog d = (ProjectInfoDialog) App.showing(ProjectInfoDialog.class);
        TextField[] fields = new TextField[4];
        App.edt(() -> {
            Container c = (Container) d.getComponent(0);
            for (int i = 0; i < 4; i++)
                fields[i] = (TextField) c.getComponent(2 * i + 1);
            fields[0].setText("Duo");
            fields[1].setText("composite");       // the project folder follows the package
            // After the package is set, a TEXT_VALUE_CHANGED event is dispatched by hand, and
            // fields[2] is then expected to hold the absolute path of composite.
            fields[1].dispatchEvent(new java.awt.event.TextEvent(fields[1], java.awt.event.TextEvent.TEXT_VALUE_CHANGED));
        });
        assertEquals(new File("composite").getAbsolutePath(), fields[2].getText());
        // Pressing the dialog's button starts the save; idle waits out generating and compiling,
        // and the message dialog that follows must be dismissed before the jar is read.
        App.press(App.findIn(d, Button.class));
        idle();
        dismissMessage();

        // The jar must hold the container class, its BeanInfo, the applet and the container's
        // .ser, with the container class marked Java-Bean: True in the manifest.
        File jar = new File("composite/Duo.jar");
        try (JarFile jf = new JarFile(jar)) {
            for (String e : new String[] {"composite/Duo.class", "composite/DuoBeanInfo.class",
                                          "composite/DuoApplet.class", "composite/Duo.ser"})
                assertNotNull(jf.getEntry(e), e);
            assertEquals("True", jf.getManifest().getAttributes("composite/Duo.class").getValue("Java-Bean"));
        }
        // the container holds each bean where it is on the canvas; the applet gets their size
        Rectangle one = a.getContentsAsComponent().getBounds(), two = b.getContentsAsComponent().getBounds();
        // Content bounds are relative to the wrapper, so adding the wrapper's location gives the
        // place on the canvas, e.g. contents at (4, 4) in a wrapper at (20, 20) give (24, 24).
        one.translate(a.getX(), a.getY());
        two.translate(b.getX(), b.getY());
        // The applet's width is the rightmost bean edge of the two, and its height is the bottom
        // of two, the lower bean, since it was placed at y = 80 below one at y = 20.
        String html = Files.readString(new File("composite/DuoApplet.html").toPath());
        assertTrue(html.contains("code=\"composite.DuoApplet.class\" archive=\"Duo.jar\" width=\""
                                 + Math.max(one.x + one.width, two.x + two.width) + "\" height=\""
                                 + (two.y + two.height) + "\""), html);
        // With a null parent the loader sees only the jar and the bootstrap classes, so the
        // container and its adapter must both come from the jar.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            Container duo = (Container) Beans.instantiate(cl, "composite.Duo");
            assertEquals(2, duo.getComponentCount());
            // The test does not fix the child order in the container, so each bean is picked by
            // its type.
            Button button = (Button) duo.getComponent(duo.getComponent(0) instanceof Button ? 0 : 1);
            TextField text = (TextField) duo.getComponent(duo.getComponent(0) instanceof Button ? 1 : 0);
            assertEquals("one", button.getLabel());
            assertEquals(one, button.getBounds());
            assertEquals("two", text.getText());
            assertEquals(two, text.getBounds());
            // the connection's adapter comes from the jar at its package path
            assertEquals(1, button.getActionListeners().length);
            assertSame(cl, button.getActionListeners()[0].getClass().getClassLoader());
            // Dispatching an action event on the button runs the saved connection, which must hide
            // the text field.
            button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
            assertFalse(text.isVisible());
        }
        // the beans stay on the canvas
        assertSame(a, a.getContentsAsComponent().getParent());
        assertSame(b, b.getContentsAsComponent().getParent());
    }

    @Test
    void saveAsCompositeBeanWithoutTemplatesClosesTheProgressDialog() throws Exception {
        App.reset();
        // The template folder is swapped for an empty fresh one and restored in finally, so later
        // tests keep the real templates.
        String templates = BeanFactory.projectinfo.getTemplateDir();
        BeanFactory.projectinfo.setTemplateDir(fresh("notemplates").getPath());
        try {
            Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
            Wrapper b = App.insert("java.awt.TextField", new Rectangle(20, 80, 100, 30));
            App.selection().setSelection(new Object[] {a, b});
            App.waitFor(() -> App.findMenuItem("Save As Composite Bean...").isEnabled());
            App.choose("Save As Composite Bean...");
            java.awt.Window d = App.showing(ProjectInfoDialog.class);
            App.settle();                       // a press before the modal loop runs is lost
            App.press(App.findIn(d, Button.class));
            idle();
            // The save runs with no template files in the folder; the progress dialog must not be
            // left showing once the menu work has ended.
            assertFalse(App.gui().getProgressBarDialog().isShowing());
        } finally {
            BeanFactory.projectinfo.setTemplateDir(templates);
        }
    }

    @Test
    void containerGeneratorMainGeneratesCompilesAndLoadsTheApplet() {
        BeanFactoryProjectInfo info = BeanFactory.projectinfo;
        // The applet class is expected at projectDir/<projectName>Applet.class, and it is deleted
        // first so the isFile check proves that main wrote it.
        String applet = info.getProjectDir() + File.separator + info.getProjectName() + "Applet";
        new File(applet + ".class").delete();
        ContainerGenerator.main(new String[0]);
        assertTrue(new File(applet + ".class").isFile());
        String name = info.getPackageName() + "." + info.getProjectName() + "Applet";
        // The applet must then be found through SimpleClassLoader.ourLoader under
        // packageName.projectNameApplet.
        assertTrue(SimpleClassLoader.ourLoader.findClass(name) instanceof Class);
    }

    // ---- the rules these rest on

    @Test
    void templateTokensAreReplacedOnlyBetweenDelimiters() throws IOException {
        BeanFactoryProjectInfo info = BeanFactory.projectinfo;
        // Project and package names are shared program state, so they are saved here and restored
        // in finally.
        String[] was = {info.getProjectName(), info.getPackageName()};
        File in = File.createTempFile("template", ".txt");
        File out = File.createTempFile("generated", ".txt");
        try {
            info.setProjectName("Duo");
            info.setPackageName("a.b");
            Files.writeString(in.toPath(), String.join("\n",
                "package #PACKAGE_NAME#;",
                "new #CONTAINER_NAME#(\"#PACKAGE_NAME#.#APPLET_NAME#\")",
                "\tname:#BEAN_INFO_NAME# = #CONTAINER_CLASS_PATH#",
                "#PACKAGE_NAME#x #CONTAINER_NAME#_1 x#APPLET_NAME#",
                "  no tokens here  ") + "\n");
            // Traced with project Duo and package a.b: #PACKAGE_NAME# gives a.b, #CONTAINER_NAME#
            // gives Duo, #APPLET_NAME# gives DuoApplet, #BEAN_INFO_NAME# gives DuoBeanInfo and
            // #CONTAINER_CLASS_PATH# gives a/b/Duo.class. The fourth line stays as it is because
            // each token there touches a letter or an underscore, and the leading tab and the
            // trailing spaces survive.
            ContainerGenerator.generateFile(in, out);
            assertEquals(Arrays.asList(
                "package a.b;",
                "new Duo(\"a.b.DuoApplet\")",
                "\tname:DuoBeanInfo = a/b/Duo.class",
                "#PACKAGE_NAME#x #CONTAINER_NAME#_1 x#APPLET_NAME#",
                "  no tokens here  "), Files.readAllLines(out.toPath()));
        } finally {
            info.setProjectName(was[0]);
            info.setPackageName(was[1]);
            in.delete();
            out.delete();
        }
    }

    @Test
    void paletteFileHoldsJarColonPaletteLines() throws IOException {
        // The config file is deleted before and after, so the test neither reads nor leaves behind
        // a real palette file.
        File file = new File(BeanFactory.projectinfo.getConfigFile());
        file.delete();
        try {
            // A missing file yields an empty table rather than an error.
            assertEquals(new Hashtable(), App.start().loadConfigData());      // no file: no palettes
            // Traced: the # line is skipped even though it holds a colon, the line without a colon
            // is dropped, and more.jar:Mine:extra keeps only the text between its first and second
            // colons, so 2 entries remain.
            Files.writeString(file.toPath(), "# BeanFactory Toolbox configuration:\n"
                + "gadgets.jar:Gadgets\nno colon here\nmore.jar:Mine:extra\n");
            Hashtable t = App.start().loadConfigData();
            assertEquals(2, t.size());
            assertEquals("Gadgets", t.get("gadgets.jar"));
            assertEquals("Mine", t.get("more.jar"));
        } finally {
            file.delete();
        }
    }

    @Test
    void savedModelsResolveArraysAndClassesOfLoadedJars() throws Exception {
        File dir = Files.createTempDirectory("loaded").toFile();
        try {
            // Thing is compiled to a temp folder and loaded through SimpleClassLoader.ourLoader,
            // since it is not on the test's class path.
            compile(dir, "loaded.Thing", "package loaded;\npublic class Thing implements java.io.Serializable {}\n");
            Class thing = SimpleClassLoader.ourLoader.loadFromFile(new File(dir, "loaded/Thing.class").getPath());
            Panel panel = new Panel();
            panel.add(new Button("in a container"));
            // The stream holds a Panel with a Button child and a one-element Thing[]; reading it
            // back must resolve both the array's component class and its element's class to that
            // same loaded Thing.
            Object[] things = (Object[]) java.lang.reflect.Array.newInstance(thing, 1);
            things[0] = thing.getDeclaredConstructor().newInstance();
            Object[] back = (Object[]) new ObjectInputStreamWithLoader(new ByteArrayInputStream(
                serialize(new Object[] {panel, things}))).readObject();
            assertEquals("in a container", ((Button) ((Panel) back[0]).getComponent(0)).getLabel());
            assertSame(thing, back[1].getClass().getComponentType());
            assertSame(thing, ((Object[]) back[1])[0].getClass());

            // a class no loaded jar has
            compile(dir, "unknown.Other", "package unknown;\npublic class Other implements java.io.Serializable {}\n");
            // unknown.Other is visible only to a throwaway URLClassLoader, so reading it through
            // ObjectInputStreamWithLoader must end in ClassNotFoundException.
            try (URLClassLoader cl = new URLClassLoader(new URL[] {dir.toURI().toURL()})) {
                byte[] b = serialize(cl.loadClass("unknown.Other").getDeclaredConstructor().newInstance());
                assertThrows(ClassNotFoundException.class,
                             () -> new ObjectInputStreamWithLoader(new ByteArrayInputStream(b)).readObject());
            }
        } finally {
            deleteAll(dir);
        }
    }

    /**
     * Writes o with Java serialization into a byte array; try-with-resources closes the stream so
     * every byte is flushed before toByteArray.
     */
    static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    /** A fresh start of the program in the current folder that does one part of a job. */
    static class Fresh {
        /**
         * The first argument picks the job. Any throwable, assertion failures included, is printed
         * to the log and exits with 1, which startFresh turns into a failed test; success, or a
         * job name that matches no case, exits with 0.
         */
        public static void main(String[] args) {
            try {
                App.start();
                switch (args[0]) {
                    case "open": open(new File(args[1])); break;
                    case "import": importJar(new File(args[1])); break;
                    case "palette": palette(); break;
                    case "serialize": serialize(); break;
                }
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace();
                System.exit(1);
            }
        }

        /**
         * Checks that the beans, their properties and the connection come back, with the list's
         * wrapper at (200, 20) as saved; after Run, an action on the button must empty the list.
         */
        static void open(File project) {
            App.choose("Open Project...");
            answer(project);
            App.waitFor(() -> App.canvas().getComponentCount() == 2);
            Button button = bean(Button.class);
            java.awt.List list = bean(java.awt.List.class);
            assertEquals("Clear", button.getLabel());
            assertEquals(new java.awt.Point(200, 20), list.getParent().getLocation());
            assertEquals(2, list.getItemCount());
            assertEquals(1, App.model().getNumHookups());
            App.menu("Run");
            App.edt(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "Clear")));
            App.waitFor(() -> list.getItemCount() == 0);
        }

        static void importJar(File jar) throws InterruptedException {
            ToolBox toolbox = App.view().getToolBox();
            App.edt(() -> toolbox.setCurrentButtonPanel("Gadgets"));
            ConnectTest.ctrl(java.awt.event.KeyEvent.VK_I); // File > Import Bean...
            answer(jar);
            dismissMessage();
            Panel gadgets = toolbox.getButtonPanel("Gadgets");
            assertEquals(2, gadgets.getComponentCount());
            // The order of the two palette buttons is not fixed, so RedDial's button is found by
            // comparing each button's id with RedDial's index in beanNames.
            int red = toolbox.beanNames.indexOf("gadgets.RedDial");
            int at = ((ImageButton) gadgets.getComponent(0)).getId() == red ? 0 : 1;
            assertEquals("RedDial", ((ImageButton) gadgets.getComponent(at)).getHelpText());
            // Inserting RedDial must give a gadgets.Dial whose text is "red", the serialized
            // prototype rather than a new Dial with its default text.
            Wrapper w = insertFromPalette(gadgets, at, new Rectangle(30, 30, 80, 30));
            assertEquals("gadgets.Dial", w.getContents().getClass().getName());
            assertEquals("red", ((Label) w.getContents()).getText());
            // Exit is expected to end the JVM with code 0 during the sleep; reaching fail means it
            // did not, and main then exits with 1.
            App.choose("Exit");
            Thread.sleep(30000);
            fail("Exit did not end the program");
        }

        /**
         * Runs in a new JVM after the jar was placed in beans/, so both bean names and both
         * Gadgets buttons must come from loading it at start.
         */
        static void palette() {
            ToolBox toolbox = App.view().getToolBox();
            assertTrue(toolbox.beanNames.containsAll(Arrays.asList("gadgets.Dial", "gadgets.RedDial")));
            assertEquals(2, toolbox.getButtonPanel("Gadgets").getComponentCount());
        }

        /**
         * Serializing the selected Button must write java/awt/Button.ser in the working folder;
         * inserting the first control on the palette again must then give the label Saved, read
         * back from that file.
         */
        static void serialize() {
            Wrapper w = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
            App.edt(() -> ((Button) w.getContents()).setLabel("Saved"));
            App.selection().setSelection(new Object[] {w});
            App.waitFor(() -> App.findMenuItem("Serialize Bean").isEnabled());
            App.menu("Serialize Bean");
            dismissMessage();
            assertTrue(new File("java/awt/Button.ser").isFile());
            Panel controls = App.view().getToolBox().getButtonPanel(ToolBox.ControlPanelName);
            Wrapper again = insertFromPalette(controls, 0, new Rectangle(20, 100, 100, 40));
            assertEquals("Saved", ((Button) again.getContents()).getLabel());
        }
    }
}
