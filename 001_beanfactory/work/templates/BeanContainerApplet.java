/*
 * On init, the applet creates the container bean by name with Beans.instantiate, using the
 * applet's class loader, and adds it in the centre of a BorderLayout. Any failure only prints a
 * stack trace and leaves the applet empty.
 */
package #PACKAGE_NAME#;

/**
 * Shows the composite bean #CONTAINER_NAME# in a page.
 */
public class #APPLET_NAME# extends java.applet.Applet {
    public void init() {
        setLayout(new java.awt.BorderLayout());
        try {
            add((java.awt.Component) java.beans.Beans.instantiate(getClass().getClassLoader(), "#PACKAGE_NAME#.#CONTAINER_NAME#"), "Center");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
