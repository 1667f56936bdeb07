package COM.ibm.tools.beanfactory;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.tools.ToolProvider;

/**
 * A collection of static utility methods used by Bean Factory.
 */
public class BeanFactoryUtil {
    /********************************************************************************************************
     * Various Utilities
     *******************************************************************************************************/
    public static final String CLASS_SUFFIX = ".class";
    private static boolean debug=false;

    // is number even
    public static boolean isEven(double d) {
        // IEEEremainder by 2 is 0 only for even integers. 3.0 gives -1, 2.5 gives 0.5, and NaN or
        // infinity give NaN, so they are not even.
        if (Math.IEEEremainder(d, 2) == 0)
            return true;
        return false;
    }

    // is bean a bindable bean i.e. a bean which emits PropertyChange events
    public static boolean isBindable(Object bean) {
        if (bean != null) {
            try {
                BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
                EventSetDescriptor[] esd = bi.getEventSetDescriptors();
                if (esd.length>0)
                    for (int i=0; i<esd.length;i++) {
                        // The event set derived from add/removePropertyChangeListener is named
                        // "propertyChange". A null bean or a failed introspection gives false.
                        if (esd[i].getName().equals("propertyChange"))
                            return true;
                    }
            } catch (IntrospectionException ex) {
                System.err.println("Caught unexpected exception while introspecting: "+ex);
            }
        }
        return false;
    }

    /** 
      * Return the best icon available given the specified iconType as a wish.
      * If there is no icon of that type, try the types following it in the order
      * 32x32 color, 32x32 mono, 16x16 color, 16x16 mono.
      */
    public static Image getBestIcon(BeanInfo bi, int iconType) {
        Image image = bi.getIcon(iconType);
        if (image == null) {
            int tryIconTypes[] = new int[] { BeanInfo.ICON_COLOR_32x32, BeanInfo.ICON_MONO_32x32, BeanInfo.ICON_COLOR_16x16, BeanInfo.ICON_MONO_16x16 };
            int i=0;
            // The empty loop only moves i to the requested type, so the search goes from that type
            // to smaller or mono types. For example, ICON_COLOR_16x16 never falls back to a 32x32
            // icon.
            for (i=0; iconType != tryIconTypes[i] && i<tryIconTypes.length; i++);    // find the passed in type
            for (;image == null && i<tryIconTypes.length; i++) {
                image = bi.getIcon(tryIconTypes[i]);
            }
        }
        return image;
    }

    // Manipulate class names.
    public static String removeClassSuffix(String name) {
        if (name.endsWith(CLASS_SUFFIX)) {
            name = name.substring(0, name.length() - CLASS_SUFFIX.length());
        }
        return name;
    }

    static String stripPackage(String s) {
        int i = s.lastIndexOf('.');
        if (i >= 0) {
            return s.substring(i+1);
        }
        return s;
    }
    
    static String stripPath(String s) {
        if (s != null) {
            int i = s.lastIndexOf(File.separatorChar);
            // "dir/Foo.java" becomes "Foo.java". A separator only at index 0 is kept, and null
            // returns null.
            if (i > 0) {
                s = s.substring(i + 1);
            } else {
                s = s.substring(0);
            }
        }
        return s;
    }

    public static String addClassSuffix(String name) {
        if (!name.endsWith(CLASS_SUFFIX)) {
            name = name + CLASS_SUFFIX;
        }
        return name;
    }

    // Compute the name of the class given the class file's name.
    static String classFileToClassName(String cf) {
        // On a '/' system, "COM/ibm/Foo.class" becomes "COM.ibm.Foo".
        return removeClassSuffix(cf.replace(File.separatorChar, '.'));
    }
    // Compute the name of the class file given the class name.
    static String classNameToClassFile(String className) {
        return addClassSuffix(className.replace('.', File.separatorChar));
    }

    private static String switchDelimiters(String string, char oldChar, char newChar, boolean stripTail) {
        String retString = string.replace(oldChar,newChar);
        if (stripTail) {
            // This drops the last segment, for example "COM.ibm.Foo" becomes "COM/ibm". With
            // last>0, a name with no inner delimiter is kept whole.
            int last = retString.lastIndexOf(newChar);
            if (last>0)
                retString=retString.substring(0,last);
        } 
        return retString;
    }

    public static String classNameToDirectory(String className) {
        // The suffix is removed first; otherwise the dot of ".class" would be the last delimiter
        // and only "class" would be cut. Example: "COM.ibm.Foo.class" becomes "COM/ibm".
        String retName = switchDelimiters(removeClassSuffix(className),'.',File.separatorChar,true);
        debug("directoryFromName converted "+className+" to "+retName);
        return retName;
    }

    public static boolean isValidFile(File file) {
        boolean status = false;
        try {
            // Each failed check becomes an IOException caught below, so the caller sees only false
            // and a message on System.err.
            if (file.exists() && file.isFile())
                ;
            else
                throw new IOException("BeanFactoryUtil: not a valid file:"+file.getName());
            if (file.canRead())
                ;
            else
                throw new IOException("BeanFactoryUtil: file is unreadable:"+file.getName());

            status = true;
        } catch (Exception e) {
            System.err.println("BeanFactoryUtil caught "+e);
        }
        return status;
    }

    public static boolean isValidDir(File file) {
        boolean status = false;
        try {
            // A directory counts only if it is also writable.
            if (file.exists() && file.isDirectory() && file.canWrite())
                ;
            else
                throw new IOException("BeanFactoryUtil: not a valid directory:"+file.getName());
            status = true;
        } catch (Exception e) {
            System.err.println("BeanFactoryUtil caught "+e);
        }
        return status;
    }

    // find the first public method which matches a given name
    public static Method findMethod(Class c, String name) {
        try {
            // getMethods includes inherited public methods. With overloads the first match in
            // array order is returned, and a missing name raises Error, never null.
            Method[] meths = c.getMethods();
            for( int i = 0; i < meths.length; i++ ) {
                Method method = meths[i];
                if( method.getName().equals(name) )
                    return method;
            }
        } catch (Exception ex){
            throw new Error("findMethod caught : " +ex);
        }
        throw new Error("method "+name +" not found");
    }

    // compile a java source file, return the name of the class file or null if it was not created.
    public static String compileFile(String filename, String classPath) {

        String[] args = new String[3];
        String pathSeparator = System.getProperty("path.separator");
        // The running JVM's class path comes first, then the caller's entries.
        classPath = System.getProperty("java.class.path") + pathSeparator + classPath;
        String classFile = null;  // default to no file, unless created...
        args[0] = "-classpath";
        args[1] = classPath;
        args[2] = filename;

        // The compiler's result is not checked here. Success means a .class file exists beside the
        // source, for example "a/B.java" gives "a/B.class". Names not ending in ".java" always
        // give null.
        compile(args);
        // check that the .class file got created....
        if (filename.endsWith(".java")) {
            classFile = filename.substring(0,filename.length()-5) + ".class";
            if (!isValidFile(new File(classFile)))
                classFile = null;
        }
        return classFile;
    }

    public static boolean compile(String args[]) {
        boolean ok = ToolProvider.getSystemJavaCompiler().run(null, null, System.err, args) == 0;
        if( !ok )
            System.err.println("Compile failed");
        return ok;
    }

    // copy a file
    public static boolean copyFile(File source, File target) {
        try {
            // Any exception, including a missing source, gives false rather than propagating.
            byte[] buf;
            try (FileInputStream fis = new FileInputStream(source)) {
                buf = new byte[fis.available()];
                fis.read(buf);
            }

            try (FileOutputStream fos = new FileOutputStream(target)) {
                fos.write(buf);
            }
        } catch ( Exception ex ) {
            return false;
        }

        return true;
    }

    // offset of c within relative, or null if relative is not an ancestor of c
    public static Point getLocalCoordinates(Component c, Component relative) {
        // Offsets are summed up the parent chain, excluding relative itself. Example: c at (5,5)
        // in a panel at (10,20) inside relative gives (15,25). c==relative gives (0,0).
        Point p = new Point(0,0);

        while (c!=null) {
            if (c == relative) {
                return p;
            }
            p.x += c.getLocation().x;
            p.y += c.getLocation().y;
            c = c.getParent();
        }
        return null;
    }
    /**
     * Convienience method to load an image given an absolute path and filename
     * @param absolutePath the absolute path and name of the file 
     */
    public static Image createImage(String absolutePath) {
        Image img = null; 
        
        try {
            // On any failure the stack trace is printed and null is returned.
            URL u = new URL("file:"+absolutePath);
            img = Toolkit.getDefaultToolkit().createImage((ImageProducer)u.getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return img;
    }

    /**
     * Load an image given an image filename relative to BeanFactory base 
     * @param c the class which the image will be relative to 
     * @param name the image name relative to base
     * @return An image if it was found, otherwise null
     */
    public static Image createImage(Class c, String name) {
        // The path is resolved relative to c's package, and getImage loads lazily. A missing
        // resource prints a message and returns null.
        String resource = new String("images/"+name);
        URL url = c.getResource(resource);
        if (url!=null) {
            return Toolkit.getDefaultToolkit().getImage(url);
        } 
        System.err.println("Can't find "+resource);
        return null;
    }
    /********************************************************************************************************
     * Applet Utilities
     *******************************************************************************************************/

    public static void assignAppletStub(Object bean) {
        // Beans.isInstanceOf/getInstanceOf are used in place of instanceof and a cast, and
        // non-applet beans are left untouched.
        if (Beans.isInstanceOf(bean,Applet.class)) {
            debug("initializing applet bean");
            Applet applet = (Applet)Beans.getInstanceOf(bean, Applet.class);

            // Swap out the default (null) stub for a working stub.
            Class cl = applet.getClass();
            ClassLoader loader = cl.getClassLoader();
            assignAppletStub(applet, loader, cl);
        }
    }

    // Assign an applets stub
    @SuppressWarnings("deprecation")
	private static void assignAppletStub(Applet applet, ClassLoader loader, Class cl) {
        // This is the class-file resource name, for example "COM.ibm.Foo" becomes
        // "COM/ibm/Foo.class". A null loader means the class came from the system side.
        String cname = cl.getName().replace('.','/').concat(".class");
        URL url = null;
        URL path = null;
        URL codeBase = null;
        URL docBase = null;

        if (loader == null) {
            url = ClassLoader.getSystemResource(cname);
        } else {
            url = loader.getResource(cname);
        }

        if (url != null) {
            /* /<codeBase>/cname == url */
            String codeString = url.toExternalForm();
            if (codeString.endsWith(cname)) {
                try {
                    // The codeBase is the URL minus the class resource path. For example,
                    // "file:/app/COM/ibm/Foo.class" gives codeBase "file:/app/" and docBase
                    // "file:/app/COM/ibm/".
                    int len = codeString.length() - cname.length();
                    path = new URL(codeString.substring(0, len));
                    codeBase = path;
                    docBase = codeBase;

                   int pos = codeString.lastIndexOf('/');
                   if (pos >= 0) {
                       path = new URL(codeString.substring(0, pos + 1));
                       docBase = path;
                   }
                } catch (Exception ex) {
                    // If any URL is malformed, all three bases are reset, so the stub gets null
                    // bases together rather than a mix.
                    path = null;
                    codeBase = null;
                    docBase = null;
                }
            }
        }
        // Create a stub for the applet to use.
        BeanBoxAppletContext context = new BeanBoxAppletContext(applet);
        BeanBoxAppletStub stub = new BeanBoxAppletStub(applet, context, codeBase, docBase);
        // Assign the stub and mark the applet ready for play.
        applet.setStub(stub);
        stub.active = true;
    }

    public static void centerOnScreen(Component window) {
        Dimension windowSize = window.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // A window larger than the screen gets negative coordinates. Example: a 400x300 window on
        // a 1024x768 screen is placed at (312,234).
        window.setLocation((screenSize.width - windowSize.width)/2,
                           (screenSize.height - windowSize.height)/2);
    }


    /**
     * Edge point where the line from point toward the centre of target crosses the border.
     * Example: target (0,0,100,100) and point (200,50) give (100,50).
     */
    public static Point edgeIntersection(Point point, Rectangle target) 
    {
	// set point to the intersection of the line from center of rectangle to point and the edge of the rectangle

        double rise = (target.y + target.height*0.5 - point.y );
        double run = (target.x + target.width*0.50 - point.x );

        // These products compare the point against both diagonals without dividing by width or
        // height. Example: for (200,50) on a 100x100 box, left=20000, right=5000 and top=5000,
        // which selects the right edge.
        int left = (point.x-target.x)*target.height;
        int right = (target.y+target.height-point.y)*target.width;
        int top = (point.y-target.y)*target.width;
        double intersect;

        // Beyond the anti-diagonal and then beyond the main diagonal means the right edge;
        // otherwise the bottom edge. In the other half, the top edge or the left edge.
        if (left >= right) {
            if (left >= top) {
                int x = target.x + target.width;
                intersect = rise*(x - point.x)/run + point.y;
                return new Point(x, (int)Math.round(intersect));
            } else { 
                int y = target.y + target.height;
                intersect = run*(y - point.y)/rise + point.x;
                return new Point((int)Math.round(intersect), y);
            }
        } else if (left >= top)  {
            int y = target.y; 
            intersect = run*(y - point.y)/rise + point.x;
            return new Point((int)Math.round(intersect), y);
        } else {
            int x = target.x; 
            intersect = rise*(x - point.x)/run + point.y;
            return new Point(x, (int)Math.round(intersect));
        }
    }


    /********************************************************************************************************
     * small utilites
     *******************************************************************************************************/
	private static void debug(String s) {
		if (debug)
			System.err.println("BeanFactoryUtil:: " + s);
	}

}
