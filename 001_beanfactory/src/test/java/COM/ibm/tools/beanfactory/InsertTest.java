/*
 * Drives the palette and the canvas with synthetic mouse events through App, after a reset before
 * each test. It checks that a drag from the palette inserts a selected, named bean of the dragged
 * size, and that clicks and a rubber band select the expected beans.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Insert from the palette and select on the canvas. */
@Timeout(60)
class InsertTest {
    @BeforeEach
    void setUp() {
        App.reset();
    }

    @Test
    void dragFromPaletteInsertsTheBean() {
        BeanFactoryCanvas canvas = App.canvas();
        Frame frame = App.start().getComponentFrame();
        Panel controls = App.view().getToolBox().getButtonPanel(ToolBox.ControlPanelName);
        ImageButton button = (ImageButton) controls.getComponent(0);     // java.awt.Button
        // Pressing the palette button arms insertion, and the crosshair cursor on the frame shows
        // it took before the drag starts.
        App.mouse(button, MouseEvent.MOUSE_PRESSED, 5, 5, 0);
        App.waitFor(() -> frame.getCursor().getType() == Cursor.CROSSHAIR_CURSOR);
        App.settle();
        App.drag(canvas, 40, 30, 160, 90);
        App.waitFor(() -> App.model().getNumBeans() == 1);
        App.settle();
        Wrapper w = (Wrapper) canvas.getComponent(0);
        assertTrue(w.getContents() instanceof Button);
        // The bounds follow the drag: from (40, 30) to (160, 90) gives width 120 and height 60.
        assertEquals(new Rectangle(40, 30, 120, 60), w.getBounds());
        assertTrue(w.isSelected());
        assertEquals("Button", w.getBeanName());
    }

    @Test
    void selectByClickAndRubberBand() {
        BeanFactoryCanvas canvas = App.canvas();
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.Label", new Rectangle(200, 20, 100, 40));

        App.click(canvas, 500, 500);                       // empty canvas: nothing selected
        App.waitFor(() -> App.selection().getNumBeansSelected() == 0);
        App.click(a, 2, 2);                                 // click the bean's border: selected
        App.waitFor(() -> a.isSelected() && !b.isSelected());
        App.drag(canvas, 10, 10, 250, 30);                  // rubber band over both
        App.waitFor(() -> a.isSelected() && b.isSelected() && App.selection().getNumBeansSelected() == 2);

        // Clicking b, then the empty canvas, then a must leave only a selected, so the click on
        // the empty canvas clears the earlier selection.
        App.click(b, 2, 2);
        App.click(canvas, 500, 500);
        App.click(a, 2, 2);
        App.waitFor(() -> a.isSelected() && !b.isSelected());
    }
}
