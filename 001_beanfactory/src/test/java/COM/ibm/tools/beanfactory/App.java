package COM.ibm.tools.beanfactory;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Starts the bean builder once per test JVM (in the working folder the build sets up) and drives
 * it the way a user does: mouse events on its components, menu items, buttons.
 */
final class App {
    private static volatile BeanFactory bf;
    /** Whether the splash (a bare window) was showing when the main window came up. */
    static volatile boolean splashShown;

    static synchronized BeanFactory start() {
        if (bf == null) {
            for (String d : new String[] {"beans", "templates", "tmp"})
                new File(d).mkdirs();
            Thread watch = new Thread(() -> {
                while (!splashShown && bf == null) {
                    splashShown = java.util.Arrays.stream(Window.getWindows())
                                      .anyMatch(w -> w.getClass() == Window.class && w.isShowing());
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
            });
            watch.setDaemon(true);
            watch.start();
            BeanFactory.main(new String[0]);
            bf = BeanFactory.getTopLevel();
            waitFor(() -> bf.getComponentFrame().isShowing());
        }
        return bf;
    }

    static BeanFactoryView view() { return (BeanFactoryView) start().getView(); }
    static BeanFactoryCanvas canvas() { return view().getCanvas(); }
    static BeanSelection selection() { return (BeanSelection) start().getModelSelection(); }
    static BeanFactoryModel model() { return (BeanFactoryModel) start().getModel(); }
    static BeanFactoryGUIHandler gui() { return (BeanFactoryGUIHandler) start().getGUIHandler(); }

    /** Back to an empty canvas in layout mode with nothing to undo. */
    static void reset() {
        start();
        edt(() -> {
            if (canvas().getMode() != 0)
                gui().handleModeChange(findMenuItem("Layout"));
        });
        waitFor(() -> canvas().getMode() == 0);
        if (model().getNumBeans() > 0) {
            selection().selectAll();
            selection().delete();
        }
        waitFor(() -> canvas().getComponentCount() == 0);
        canvas().setSnapToGrid(false);
        canvas().setGridOn(false);
        start().getCommandProcessor().reset();
        settle();
    }

    static void edt(Runnable r) {
        try {
            if (EventQueue.isDispatchThread())
                r.run();
            else
                EventQueue.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets pending events and repaints run. */
    static void settle() {
        edt(() -> { });
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        edt(() -> { });
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
            }
        }
    }

    static void mouse(Component c, int id, int x, int y, int modifiers) {
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y,
                                                 1, false, MouseEvent.BUTTON1)));
    }

    /** Press at (x1,y1), drag in steps to (x2,y2), release: coordinates are those of c. */
    static void drag(Component c, int x1, int y1, int x2, int y2) {
        mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 4; i++)
            mouse(c, MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4,
                  InputEvent.BUTTON1_DOWN_MASK);
        mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, 0);
    }

    static void click(Component c, int x, int y) {
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK);
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 0);
        mouse(c, MouseEvent.MOUSE_CLICKED, x, y, 0);
    }

    static MenuItem findMenuItem(String label) {
        MenuBar mb = start().getComponentFrame().getMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            MenuItem mi = find(mb.getMenu(i), label);
            if (mi != null)
                return mi;
        }
        throw new AssertionError("no menu item " + label);
    }

    private static MenuItem find(Menu m, String label) {
        for (int i = 0; i < m.getItemCount(); i++) {
            MenuItem mi = m.getItem(i);
            if (label.equals(mi.getLabel()))
                return mi;
            if (mi instanceof Menu && find((Menu) mi, label) != null)
                return find((Menu) mi, label);
        }
        return null;
    }

    /** Chooses a menu item and waits until the program has handled it. */
    static void menu(String label) {
        choose(label);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MenuWorkerThread));
        settle();
    }

    /** Chooses a menu item as a user does (a check box item changes its state first). */
    static void choose(String label) {
        MenuItem mi = findMenuItem(label);
        edt(() -> {
            if (mi instanceof java.awt.CheckboxMenuItem) {
                java.awt.CheckboxMenuItem cb = (java.awt.CheckboxMenuItem) mi;
                cb.setState(!cb.getState());
                cb.dispatchEvent(new java.awt.event.ItemEvent(cb, java.awt.event.ItemEvent.ITEM_STATE_CHANGED,
                    label, cb.getState() ? java.awt.event.ItemEvent.SELECTED : java.awt.event.ItemEvent.DESELECTED));
            } else {
                mi.dispatchEvent(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, label));
            }
        });
    }

    /** Sends an event to c later on the event thread (for buttons that open modal dialogs). */
    static void post(Component c, AWTEvent e) {
        EventQueue.invokeLater(() -> c.dispatchEvent(e));
    }

    static void press(java.awt.Button b) {
        post(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
    }

    static Window showing(Class type) {
        Window[] found = new Window[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** The first component of the given type inside c. */
    static <T> T findIn(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            if (k instanceof Container) {
                T t = findIn((Container) k, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Inserts a bean the way the palette does once the user has dragged out its rectangle. */
    static Wrapper insert(String className, Rectangle r) {
        int n = canvas().getComponentCount();
        start().createBean(null, className, r);
        waitFor(() -> canvas().getComponentCount() == n + 1);
        settle();
        return (Wrapper) canvas().getComponent(n);
    }
}
