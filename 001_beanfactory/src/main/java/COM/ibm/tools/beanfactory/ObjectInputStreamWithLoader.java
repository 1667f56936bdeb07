package COM.ibm.tools.beanfactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

// Object input stream that resolves classes through a given class loader
public class ObjectInputStreamWithLoader extends ObjectInputStream {

    private ClassLoader loader = null;

    public ObjectInputStreamWithLoader(InputStream in) 
				throws IOException, StreamCorruptedException {
	this(in, SimpleClassLoader.ourLoader);
    } //ObjectInputStreamWithLoader()
	
    public ObjectInputStreamWithLoader(InputStream in, ClassLoader loader) 
				throws IOException, StreamCorruptedException {
	super(in);
	if (loader == null || in == null)
	    throw new IllegalArgumentException("Illegal null argument to ObjectInputStreamWithLoader");
	this.loader = loader;
    } //ObjectInputStreamWithLoader()


    protected Class resolveClass(ObjectStreamClass v) 
				throws IOException, ClassNotFoundException {
	// Use the provided loader instead of the default behaviour
	String className = v.getName();
	return Class.forName(className, false, loader);
    } //resolveClass()

    public ClassLoader getClassLoader() {
	return (loader);
    } //getClassLoader()
} //ObjectInputStreamWithLoader class
