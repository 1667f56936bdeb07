package COM.ibm.tools.beanfactory;

import java.beans.Beans;

/**
 * What a loaded jar holds: its name, the beans its manifest names (classes, or serialized
 * prototypes) and the loader that has its classes and resources.
 */
public class JarInfo {
    private String jarName;
    private String[] beanNames;
    private ClassLoader loader;

    JarInfo(String jarName, String[] beanNames, ClassLoader loader) {
        this.jarName = jarName;
        this.beanNames = beanNames;
        this.loader = loader;
    }

    public String getJarName() {
        return jarName;
    }

    public String[] getBeanNames() {
        return beanNames;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    /** A new instance of the bean, from its prototype (.ser) if the jar has one, else from its class. */
    public Object getInstance(String beanName) throws Exception {
        return Beans.instantiate(loader, beanName);
    }
}
