// Stand-in for the outside application resources registry (package COM.ibm.glue), which is not
// available: it keeps the object stream pairs (input class, output class) registered per context;
// the pair registered as default is the one the framework's copy uses.
package COM.ibm.glue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class ApplicationResources {
    private static ApplicationResources self = new ApplicationResources();

    private Hashtable pairs = new Hashtable();
    private String[] defaultPair = {"java.io.ObjectInputStream", "java.io.ObjectOutputStream"};

    public static ApplicationResources self() {
        return self;
    }

    /** Registers the stream classes for context; isDefault makes them the pair used when no context is named. */
    public synchronized void registerStreamPair(String context, String inClass, String outClass, boolean isDefault) {
        String[] pair = {inClass, outClass};
        pairs.put(context, pair);
        if (isDefault)
            defaultPair = pair;
    }

    public synchronized String[] getStreamPair(String context) {
        String[] pair = context == null ? null : (String[]) pairs.get(context);
        return pair != null ? pair : defaultPair;
    }

    public ObjectInputStream createInputStream(InputStream in) throws IOException {
        return createInputStream(null, in);
    }

    public ObjectOutputStream createOutputStream(OutputStream out) throws IOException {
        return createOutputStream(null, out);
    }

    public ObjectInputStream createInputStream(String context, InputStream in) throws IOException {
        return (ObjectInputStream) make(getStreamPair(context)[0], InputStream.class, in);
    }

    public ObjectOutputStream createOutputStream(String context, OutputStream out) throws IOException {
        return (ObjectOutputStream) make(getStreamPair(context)[1], OutputStream.class, out);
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
