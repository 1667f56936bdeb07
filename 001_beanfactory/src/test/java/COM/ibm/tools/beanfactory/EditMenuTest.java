/*
 * Drives the Edit menu by name through App against the running program. After each command the
 * tests wait for the bean count on both the model and the canvas rather than reading it at once.
 * The first test chains Undo, Redo, Copy, Paste, Select All, Cut and Delete. The second checks
 * that undoing a failed create, a delete, a create and a paste touches only the beans involved.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Point;
import java.awt.Rectangle;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The Edit menu's Undo, Redo, Cut, Copy, Paste, Delete and Select All. */
@Timeout(60)
class EditMenuTest {
    @BeforeEach
    void setUp() {
        App.reset();
    }

    /**
     * Waits until the model and the canvas both hold n beans, then settles, so the next menu
     * command does not run on top of the previous one's work.
     */
    static void beans(int n) {
        App.waitFor(() -> App.model().getNumBeans() == n && App.canvas().getComponentCount() == n);
        App.settle();
    }

    @Test
    void editMenuCommands() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(40, 40, 100, 40));
        ((Button) a.getContents()).setLabel("first");
        App.menu("Undo");
        beans(0);
        App.menu("Redo");
        beans(1);

        Wrapper b = (Wrapper) App.canvas().getComponent(0);
        App.selection().setSelection(new Object[] {b});
        App.menu("Copy");
        App.menu("Paste");
        beans(2);
        Wrapper pasted = (Wrapper) App.canvas().getComponent(1);
        assertNotSame(b.getContents(), pasted.getContents());
        assertTrue(pasted.getContents() instanceof Button);
        // A paste is expected to land ten pixels up and left of the copied bean's wrapper, e.g. a
        // wrapper at (40, 40) gives a pasted one at (30, 30).
        assertEquals(new Point(b.getX() - 10, b.getY() - 10), pasted.getLocation());

        App.selection().deselectAll();
        App.menu("Select All");
        App.waitFor(() -> App.selection().getNumBeansSelected() == 2);

        App.menu("Cut");
        beans(0);
        App.menu("Paste");
        beans(2);
        // This Undo reverts the paste alone, taking the count from 2 back to 0; the cut is still
        // there to undo.
        App.menu("Undo");
        beans(0);

        App.menu("Undo");          // undo the cut
        beans(2);
        App.selection().setSelection(new Object[] {App.canvas().getComponent(0)});
        App.menu("Delete");
        beans(1);
        App.menu("Undo");
        beans(2);
    }

    @Test
    void undoOfACreateOrAPasteRemovesThoseBeansOnly() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.Label", new Rectangle(200, 20, 100, 40));
        App.start().createBean(null, "no.such.Bean", new Rectangle(20, 100, 50, 20));
        App.menu("Undo");                                   // the failed create: nothing to remove
        assertEquals(2, App.model().getNumBeans());
        App.selection().setSelection(new Object[] {a});
        App.menu("Delete");
        App.menu("Undo");                                   // a comes back after b
        App.menu("Undo");                                   // the create of b
        beans(1);
        // After both undos only a remains, at index 0, and b has left the selection as well as the
        // model.
        assertSame(a, App.model().getBeanAt(0));
        assertFalse(App.selection().containsBean(b));

        App.selection().setSelection(new Object[] {a});
        App.menu("Copy");
        App.menu("Paste");
        beans(2);
        Object pasted = App.model().getBeanAt(1);
        App.menu("Undo");
        beans(1);
        // Undoing the paste must remove the pasted bean from the selection as well as from the
        // canvas.
        assertFalse(App.selection().containsBean(pasted));
    }
}
