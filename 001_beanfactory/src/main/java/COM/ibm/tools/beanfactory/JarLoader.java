/*
 * Turns a jar file into a JarInfo: loadJar copies every class and resource into the shared
 * SimpleClassLoader and reads bean names from the manifest. loadJarDoOnBean then resolves each
 * name to a class, introspects it and passes the result to a DoOnBean callback. Because the loader
 * is shared, this jar's classes sit in one namespace with those of every other loaded jar and
 * generated hookup.
 */
package COM.ibm.tools.beanfactory;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Loads a jar's classes and resources into SimpleClassLoader.ourLoader and finds the beans its
 * manifest names ("Java-Bean: True"; a .ser entry names a serialized prototype).
 */
public class JarLoader {
    private String jarName;
    private SimpleClassLoader loader = SimpleClassLoader.ourLoader;

    public JarLoader(String jarName) throws IOException {
        this.jarName = jarName;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    /** Loads every entry of the jar; answers what it holds, or null if it can't be read. */
    public JarInfo loadJar() {
        // The jar is closed when this block ends; everything needed later has already been copied
        // into the loader as bytes.
        try (JarFile jar = new JarFile(jarName)) {
            Enumeration entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry) entries.nextElement();
                if (entry.isDirectory())
                    continue;
                byte[] bytes = jar.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith(".class"))
                    loader.addClassBytes(bytes);
                else
                    loader.addResource(entry.getName(), bytes);
            }
            Vector beans = new Vector();
            Manifest mf = jar.getManifest();
            if (mf != null) {
                for (Iterator it = mf.getEntries().entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry e = (Map.Entry) it.next();
                    String value = ((Attributes) e.getValue()).getValue("Java-Bean");
                    String name = (String) e.getKey();
                    // Only per-entry manifest sections count: an entry such as demo/Juggler.ser
                    // with Java-Bean: TRUE yields the name demo.Juggler.
                    if (value != null && value.equalsIgnoreCase("true")
                        && (name.endsWith(".class") || name.endsWith(".ser")))
                        beans.addElement(name.substring(0, name.lastIndexOf('.')).replace('/', '.'));
                }
            }
            String[] names = new String[beans.size()];
            beans.copyInto(names);
            return new JarInfo(jarName, names, loader);
        } catch (IOException e) {
            System.err.println("JarLoader: can't read " + jarName + ": " + e);
            return null;
        }
    }

    /** Loads the jar and hands each of its beans, with its BeanInfo, to doOnBean. */
    public static void loadJarDoOnBean(String jarName, DoOnBean doOnBean) {
        JarInfo ji;
        try {
            ji = new JarLoader(jarName).loadJar();
        } catch (IOException e) {
            doOnBean.error("Can't load " + jarName, e);
            return;
        }
        if (ji == null) {
            doOnBean.error("Can't read " + jarName);
            return;
        }
        String[] names = ji.getBeanNames();
        for (int i = 0; i < names.length; i++) {
            try {
                Class beanClass;
                try {
                    // A .ser prototype need not share its name with a class. In that case
                    // Beans.instantiate deserializes it and the class of the resulting object is
                    // used.
                    beanClass = ji.getLoader().loadClass(names[i]);
                } catch (ClassNotFoundException e) {
                    beanClass = ji.getInstance(names[i]).getClass();
                }
                BeanInfo bi = Introspector.getBeanInfo(beanClass);
                doOnBean.action(ji, bi, names[i]);
            } catch (Exception e) {
                doOnBean.error("Can't load bean " + names[i] + " from " + jarName, e);
            }
        }
    }
}
