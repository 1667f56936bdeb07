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
        assertEquals(new Point(b.getX() - 10, b.getY() - 10), pasted.getLocation());

        App.selection().deselectAll();
        App.menu("Select All");
        App.waitFor(() -> App.selection().getNumBeansSelected() == 2);

        App.menu("Cut");
        beans(0);
        App.menu("Paste");
        beans(2);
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
}
