package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Issue 9's jobs: Connect Events, Bind Properties, the connection graph and the canvas arrows. */
@Timeout(90)
class ConnectTest {
    @BeforeEach
    void setUp() {
        App.reset();
        App.edt(() -> App.model().clearContents());        // deleted beans leave their hookups
    }

    /** Picks an item of a dialog's choice as a user does. */
    static void pick(Choice c, String item) {
        App.edt(() -> {
            c.select(item);
            c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        });
    }

    /** In Visual Connect mode, drags from handle (x,y) of the selected wrapper a onto wrapper b. */
    static void connectDrag(Wrapper a, int x, int y, Wrapper b) {
        Frame frame = App.start().getComponentFrame();
        App.waitFor(() -> {
            App.mouse(a, MouseEvent.MOUSE_MOVED, x, y, 0);
            return frame.getCursor().getType() == Cursor.HAND_CURSOR;
        });
        App.drag(a, x, y, b.getX() - a.getX() + b.getWidth() / 2, b.getY() - a.getY() + b.getHeight() / 2);
    }

    @Test
    void connectEventsCallsTheTargetMethodAndUndoes() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(250, 20, 120, 40));
        Button button = (Button) a.getContents();
        TextField field = (TextField) b.getContents();
        field.setText("hello");
        App.menu("Visual Connect");
        App.click(a, 50, 2);                                // selects it
        connectDrag(a, 2, 10, b);                           // handle 0: an event handle
        EventTargetDialog d = (EventTargetDialog) App.showing(EventTargetDialog.class);
        assertEquals("Button", d.sourceChoice.getSelectedItem());
        assertEquals("TextField", d.targetChoice.getSelectedItem());
        pick(d.sourceEventSetChoice, "action");
        pick(d.targetMethodChoice, "selectAll");
        assertEquals("Button sends actionPerformed to TextField.selectAll", d.currentSelectionLabel.getText());
        App.press(d.applyButton);
        App.waitFor(() -> App.model().getNumHookups() == 1);
        App.waitFor(() -> button.getActionListeners().length == 1);
        Object adapter = button.getActionListeners()[0];
        assertTrue(adapter instanceof java.io.Serializable);
        assertSame(SimpleClassLoader.ourLoader, adapter.getClass().getClassLoader());
        assertTrue(new File(BeanFactory.projectinfo.getHookupDir(), adapter.getClass().getSimpleName() + ".class").isFile());
        App.press(d.closeButton);

        App.menu("Run");
        App.edt(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "")));
        App.waitFor(() -> "hello".equals(field.getSelectedText()));

        App.menu("Undo");
        assertEquals(0, button.getActionListeners().length);
        assertEquals(0, App.model().getNumHookups());
        App.menu("Redo");
        assertEquals(1, button.getActionListeners().length);
        assertEquals(1, App.model().getNumHookups());
    }

    @Test
    void bindPropertiesCopiesTheSourceChangeAndUndoes() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(250, 20, 120, 40));
        Button button = (Button) a.getContents();
        TextField field = (TextField) b.getContents();
        App.selection().setSelection(new Object[] {a});
        App.waitFor(() -> App.gui().getCurrentBean() == button && App.findMenuItem("Bind Properties...").isEnabled());
        App.choose("Bind Properties...");
        BindPropertyDialog d = (BindPropertyDialog) App.showing(BindPropertyDialog.class);
        pick(d.targetChoice, "TextField");                 // the canvas selects source and target
        App.waitFor(() -> a.isSelected() && b.isSelected());
        pick(d.sourcePropertyChoice, "background");
        pick(d.targetPropertyChoice, "background");
        assertEquals("Bind Button.background to TextField.background", d.currentSelectionLabel.getText());
        assertTrue(d.applyButton.isEnabled());
        App.press(d.applyButton);
        MessageDialog m = (MessageDialog) App.showing(MessageDialog.class);
        App.press(m.okButton);
        App.waitFor(() -> !m.isShowing());
        App.press(d.closeButton);
        assertEquals(1, App.model().getNumHookups());

        App.edt(() -> button.setBackground(java.awt.Color.red));
        assertEquals(java.awt.Color.red, field.getBackground());
        App.menu("Undo");
        assertEquals(0, App.model().getNumHookups());
        App.edt(() -> button.setBackground(java.awt.Color.green));
        assertEquals(java.awt.Color.red, field.getBackground());
    }
}
