package COM.ibm.tools.beanfactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * The one class loader (ourLoader) for the classes and resources of loaded bean jars, saved
 * projects and classes generated at run time. Its own classes come first, then those of the
 * parent.
 */
public class SimpleClassLoader extends ClassLoader {
    public static SimpleClassLoader ourLoader = new SimpleClassLoader(SimpleClassLoader.class.getClassLoader());

    private Hashtable classes = new Hashtable();     // name -> defined Class
    private Hashtable bytecodes = new Hashtable();   // name -> class bytes not yet defined
    private Hashtable resources = new Hashtable();   // resource name -> bytes

    SimpleClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * The class of that name this loader holds, defining it from its bytes if need be; null for a
     * name it does not know.
     */
    public synchronized Class findClass(String name) {
        Class c = (Class) classes.get(name);
        if (c == null) {
            byte[] b = (byte[]) bytecodes.remove(name);
            if (b != null) {
                c = defineClass(name, b, 0, b.length);
                classes.put(name, c);
            }
        }
        return c;
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findClass(name);
        if (c == null)
            c = getParent().loadClass(name);
        if (resolve)
            resolveClass(c);
        return c;
    }

    /** Defines the class in the given class file and answers it. */
    public synchronized Class loadFromFile(String path) throws IOException {
        return findClass(addClassBytes(Files.readAllBytes(new File(path).toPath())));
    }

    /**
     * Keeps class bytes for defining on first use and answers the class's name; a class already
     * held is not replaced.
     */
    synchronized String addClassBytes(byte[] b) throws IOException {
        String name = classNameOf(b);
        if (!classes.containsKey(name))
            bytecodes.put(name, b);
        return name;
    }

    synchronized void addResource(String name, byte[] b) {
        resources.put(name, b);
    }

    public InputStream getResourceAsStream(String name) {
        byte[] b;
        synchronized (this) {
            b = (byte[]) resources.get(name);
        }
        if (b != null)
            return new ByteArrayInputStream(b);
        return super.getResourceAsStream(name);
    }

    /** The name of the class in a class file, read from its constant pool. */
    static String classNameOf(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        if (in.readInt() != 0xCAFEBABE)
            throw new IOException("not a class file");
        in.readUnsignedShort();
        in.readUnsignedShort();
        int n = in.readUnsignedShort();
        String[] utf = new String[n];
        int[] classIndex = new int[n];
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1: utf[i] = in.readUTF(); break;
                case 7: classIndex[i] = in.readUnsignedShort(); break;
                case 8: case 16: case 19: case 20: in.readUnsignedShort(); break;
                case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
                case 5: case 6: in.readLong(); i++; break;
                default: in.readInt(); break;     // 3, 4, 9, 10, 11, 12, 17, 18
            }
        }
        in.readUnsignedShort();
        return utf[classIndex[in.readUnsignedShort()]].replace('/', '.');
    }
}
