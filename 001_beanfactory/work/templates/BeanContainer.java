/*
 * A composite bean: a null-layout Panel that keeps its beans in a Vector. Only beans that are
 * Components are added back as children when the object is read, and its preferred size is the
 * bottom-right corner that those components reach.
 */
package #PACKAGE_NAME#;

/**
 * The composite bean: a panel that holds the beans it was saved with, each at its place.
 */
public class #CONTAINER_NAME# extends java.awt.Panel {
    private java.util.Vector beans = new java.util.Vector();

    public #CONTAINER_NAME#() {
        // With no layout manager, each bean keeps the bounds it was saved with.
        setLayout(null);
    }

    public void addBean(Object bean) {
        // This only records the bean; it does not make it a child. Children are added in
        // readObject.
        beans.addElement(bean);
    }

    /**
     * After the default fields, including the Vector, are read, each Component bean is added as a
     * child. Non-Component beans stay only in the Vector.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (int i = 0; i < beans.size(); i++)
            if (beans.elementAt(i) instanceof java.awt.Component)
                add((java.awt.Component) beans.elementAt(i));
    }

    /**
     * The size is the furthest right and bottom edge of any Component bean. For example, one bean
     * at 20,20 sized 100 by 40 gives 120 by 60; with no beans the result is 0 by 0.
     */
    public java.awt.Dimension getPreferredSize() {
        java.awt.Dimension d = new java.awt.Dimension();
        for (int i = 0; i < beans.size(); i++)
            if (beans.elementAt(i) instanceof java.awt.Component) {
                java.awt.Rectangle r = ((java.awt.Component) beans.elementAt(i)).getBounds();
                d.width = Math.max(d.width, r.x + r.width);
                d.height = Math.max(d.height, r.y + r.height);
            }
        return d;
    }
}
