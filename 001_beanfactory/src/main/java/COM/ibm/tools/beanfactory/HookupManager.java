/*
 * Wires an event of one bean to a method of another through generated code: hookup picks a free
 * adapter name, has writeAdapter write the Java source, compiles it against the loaded bean jars
 * from jarPath, defines it in the shared SimpleClassLoader, points it at the target and registers
 * it on the source. The adapter's field and setTarget use the type from publicType, and hookup
 * calls setTarget reflectively with that same type, so the two must agree. Any failure is printed
 * and answers null, and then the source gets no new listener.
 */
package COM.ibm.tools.beanfactory;

import java.beans.EventSetDescriptor;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Connects an event of a source bean to a method of a target bean. For each hookup it generates a
 * Serializable adapter class (package sun.beanbox) in the hookup folder, compiles it, loads it with
 * SimpleClassLoader and adds an instance to the source as listener, so that a saved project keeps
 * its connections.
 */
public class HookupManager {
    private static boolean debug = false;
    static final String PACKAGE = "sun.beanbox";
    static final String PREFIX = "___Hookup_";

    /**
     * Answers the adapter, already added to source as listener of the event set, or null if it
     * could not be made.
     */
    public static synchronized Object hookup(EventSetDescriptor esd, Method listenerMethod,
                                             Object source, Object target, Method targetMethod) {
        try {
            // Paths below are built by plain concatenation, so the hookup folder string is
            // expected to end with a file separator.
            String dir = BeanFactory.projectinfo.getHookupDir();
            new File(dir).mkdirs();
            // Because hookup is synchronized, no other hookup in this program can take the same
            // free name between this check and the writing of the file.
            String className = nextClassName(dir);
            Class targetType = publicType(target.getClass(), targetMethod);
            String sourceFile = dir + className + ".java";
            writeAdapter(sourceFile, className, esd.getListenerType(), listenerMethod, targetType, targetMethod);
            // A null answer means the compiler produced no class; the source file stays in the
            // folder, so nextClassName skips its number next time.
            String classFile = BeanFactoryUtil.compileFile(sourceFile, jarPath());
            if (classFile == null) {
                System.err.println("HookupManager: could not compile " + sourceFile);
                return null;
            }
            Class adapterClass = SimpleClassLoader.ourLoader.loadFromFile(classFile);
            // The generated class declares no constructor, so its default public one is used.
            Object adapter = adapterClass.getDeclaredConstructor().newInstance();
            adapterClass.getMethod("setTarget", new Class[] {targetType}).invoke(adapter, new Object[] {target});
            esd.getAddListenerMethod().invoke(source, new Object[] {adapter});
            debug("added " + adapter + " to " + source);
            return adapter;
        } catch (Exception e) {
            System.err.println("HookupManager: hookup failed: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /** The first free adapter name in the hookup folder. */
    static String nextClassName(String dir) {
        int n = 1;
        // A source file and a class file both mark a number as taken: with ___Hookup_1.java and
        // ___Hookup_2.class present, the loop ends at 3.
        while (new File(dir + PREFIX + n + ".java").exists() || new File(dir + PREFIX + n + ".class").exists())
            n++;
        return PREFIX + n;
    }

    /** The most specific public class of the target that has the target method. */
    static Class publicType(Class c, Method m) {
        // Walks up from the target's own class, because the generated adapter lives in another
        // package and can name only a public type. For a non-public subclass of a public Button
        // whose method is declared in Button, the answer is Button.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            if (Modifier.isPublic(k.getModifiers()) && m.getDeclaringClass().isAssignableFrom(k))
                return k;
        }
        return m.getDeclaringClass();
    }

    /** The loaded bean jars, for the compiler's class path. */
    static String jarPath() {
        // Starts with the working folder; a jar whose name already occurs anywhere in the path
        // string is not appended again.
        StringBuffer sb = new StringBuffer(".");
        Vector jars = BeanFactory.getLoadedJarInfo();
        if (jars != null)
            for (int i = 0; i < jars.size(); i++) {
                JarInfo ji = (JarInfo) jars.elementAt(i);
                if (ji != null && sb.indexOf(ji.getJarName()) < 0)
                    sb.append(File.pathSeparator).append(ji.getJarName());
            }
        return sb.toString();
    }

    static void writeAdapter(String file, String className, Class listenerType, Method listenerMethod,
                             Class targetType, Method targetMethod) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        String targetName = targetType.getCanonicalName();
        out.println("package " + PACKAGE + ";");
        out.println();
        out.println("public class " + className + " implements " + listenerType.getCanonicalName()
                    + ", java.io.Serializable {");
        out.println("    private " + targetName + " target;");
        out.println();
        out.println("    public void setTarget(" + targetName + " t) {");
        out.println("        target = t;");
        out.println("    }");
        Method[] methods = listenerType.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            // Static and default interface methods already have bodies, so only the abstract ones
            // are written out.
            if (Modifier.isStatic(m.getModifiers()) || m.isDefault())
                continue;
            Class[] params = m.getParameterTypes();
            StringBuffer sig = new StringBuffer();
            for (int j = 0; j < params.length; j++)
                sig.append(j > 0 ? ", " : "").append(params[j].getCanonicalName()).append(" p").append(j);
            out.println();
            out.print("    public " + m.getReturnType().getCanonicalName() + " " + m.getName() + "(" + sig + ")");
            Class[] ex = m.getExceptionTypes();
            for (int j = 0; j < ex.length; j++)
                out.print((j == 0 ? " throws " : ", ") + ex[j].getCanonicalName());
            out.println(" {");
            // Only the chosen listener method forwards to the target; every other method just
            // returns a default value.
            if (m.getName().equals(listenerMethod.getName())
                && java.util.Arrays.equals(params, listenerMethod.getParameterTypes())) {
                // The event is passed only when both the target method and the listener method
                // take exactly one parameter; otherwise the target method is called with no
                // arguments.
                String args = targetMethod.getParameterTypes().length == 1 && params.length == 1 ? "p0" : "";
                out.println("        try {");
                out.println("            target." + targetMethod.getName() + "(" + args + ");");
                // Exceptions from the target are printed, not thrown back into the event source.
                out.println("        } catch (Exception e) {");
                out.println("            e.printStackTrace();");
                out.println("        }");
            }
            Class r = m.getReturnType();
            if (r != void.class)
                out.println("        return " + (r == boolean.class ? "false" : r.isPrimitive() ? "0" : "null") + ";");
            out.println("    }");
        }
        out.println("}");
        out.close();
    }

    private static void debug(String msg) {
        if (debug)
            System.err.println("HookupManager:: " + msg);
    }
}
