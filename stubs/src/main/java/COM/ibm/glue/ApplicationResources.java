// Stand-in for the outside application resources registry (package COM.ibm.glue), which is not
// available: it keeps the object stream pair (input class, output class) registered as default,
// which the framework's copy and its File Open/Save use.
package COM.ibm.glue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ApplicationResources {
    private static ApplicationResources self = new ApplicationResources();

    private String[] defaultPair = {"java.io.ObjectInputStream", "java.io.ObjectOutputStream"};

    public static ApplicationResources self() {
        return self;
    }

    /** Registers the stream classes; isDefault makes them the pair in use (only the default pair is looked up). */
    public synchronized void registerStreamPair(String context, String inClass, String outClass, boolean isDefault) {
        if (isDefault)
            defaultPair = new String[] {inClass, outClass};
    }

    public synchronized ObjectInputStream createInputStream(InputStream in) throws IOException {
        return (ObjectInputStream) make(defaultPair[0], InputStream.class, in);
    }

    public synchronized ObjectOutputStream createOutputStream(OutputStream out) throws IOException {
        return (ObjectOutputStream) make(defaultPair[1], OutputStream.class, out);
    }

    private static Object make(String className, Class argType, Object arg) throws IOException {
        try {
            return Class.forName(className).getConstructor(argType).newInstance(arg);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getTargetException() instanceof IOException)
                throw (IOException) e.getTargetException();
            throw new IOException(e.getTargetException().toString());
        } catch (Exception e) {
            throw new IOException("Can't create " + className + ": " + e);
        }
    }

    /** A deep copy of o, written and read back through the default stream pair. */
    public Object copy(Object o) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = createOutputStream(bytes);
        out.writeObject(o);
        out.close();
        ObjectInputStream in = createInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
