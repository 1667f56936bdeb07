package COM.ibm.tools.beanfactory;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes (disposes) its window when the user closes it.
 */
class WindowCloser extends WindowAdapter {
    WindowCloser(Window w) {
        w.addWindowListener(this);
    }

    public void windowClosing(WindowEvent e) {
        e.getWindow().dispose();
    }
}
