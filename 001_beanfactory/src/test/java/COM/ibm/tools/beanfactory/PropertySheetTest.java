/*
 * Tests for the property sheet, each starting from App.reset() with a bean inserted, or a target
 * set, through the view. editorFor finds a property's editor among the sheet's cells. The tests
 * then change a Button's properties through a text editor, a selector and a colour dialog, open a
 * bean's customizer with the Customize button, and check that a customizer that fails to load
 * raises an ErrorDialog and clears the editors of the previous bean.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import COM.taligent.widget.MultiColumnListbox;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.BeanDescriptor;
import java.beans.Customizer;
import java.beans.SimpleBeanInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The property sheet edits by text, by choice and by custom editor; Customize. */
@Timeout(60)
class PropertySheetTest {
    @BeforeEach
    void setUp() {
        App.reset();
    }

    /** The sheet's editor in the row of the property: the component after the row's name label. */
    static Component editorFor(String property) {
        MultiColumnListbox lb = App.findIn(App.view().getPropertySheet(), MultiColumnListbox.class);
        // A one-element array lets the waitFor lambda hand the found cell back to this method.
        Component[] found = new Component[1];
        // The search is retried until the row shows up. The first label whose text equals the
        // property name wins.
        App.waitFor(() -> {
            Component[] cells = lb.getComponents();
            // The bound i + 1 < length keeps cells[i + 1] in range, so a name label in the last
            // cell is never matched.
            for (int i = 0; i + 1 < cells.length; i++)
                if (cells[i] instanceof Label && ((Label) cells[i]).getText().equals(property)) {
                    found[0] = cells[i + 1];
                    return true;
                }
            return false;
        });
        return found[0];
    }

    @Test
    void editByTextByChoiceAndByCustomEditor() {
        Wrapper w = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Button bean = (Button) w.getContents();

        PropertyText label = (PropertyText) editorFor("label");
        App.edt(() -> {
            label.setText("Hello");
            // Setting the text alone does not change the bean; the Enter key release commits it,
            // after which the label reads "Hello".
            label.dispatchEvent(new KeyEvent(label, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        assertEquals("Hello", bean.getLabel());

        PropertySelector focusable = (PropertySelector) editorFor("focusable");
        App.edt(() -> {
            // Boolean properties are edited through a selector that offers "True" and "False".
            focusable.select("False");
            focusable.dispatchEvent(new ItemEvent(focusable, ItemEvent.ITEM_STATE_CHANGED, "False", ItemEvent.SELECTED));
        });
        assertFalse(bean.isFocusable());

        PropertyCanvas background = (PropertyCanvas) editorFor("background");
        // Clicking the colour cell opens a dialog. Picking "red" there changes the bean at once,
        // before the dialog's button closes it.
        App.mouse(background, MouseEvent.MOUSE_CLICKED, 5, 5, 0);
        Dialog d = (Dialog) App.showing(Dialog.class);
        Choice colours = App.findIn(d, Choice.class);
        App.edt(() -> {
            colours.select("red");
            colours.dispatchEvent(new ItemEvent(colours, ItemEvent.ITEM_STATE_CHANGED, "red", ItemEvent.SELECTED));
        });
        assertEquals(Color.red, bean.getBackground());
        App.press(App.findIn(d, Button.class));
        App.waitFor(() -> !d.isShowing());
    }

    @Test
    void customizeOpensTheBeansCustomizer() {
        Wrapper w = App.insert("COM.ibm.tools.beanfactory.CustomizedBean", new Rectangle(20, 20, 100, 40));
        CustomizedBean bean = (CustomizedBean) w.getContents();
        // The first Button found in the sheet is taken as Customize; it becomes enabled only for a
        // bean that has a customizer.
        Button customize = App.findIn(App.view().getPropertySheet(), Button.class);
        App.waitFor(customize::isEnabled);
        App.press(customize);
        CustomizerDialog d = (CustomizerDialog) App.showing(CustomizerDialog.class);
        TextField text = App.findIn(App.findIn(d, CustomizedBeanCustomizer.class), TextField.class);
        App.edt(() -> {
            text.setText("customized");
            text.dispatchEvent(new ActionEvent(text, ActionEvent.ACTION_PERFORMED, "customized"));
        });
        assertEquals("customized", bean.getText());
        App.press(App.findIn(d, Button.class));
        App.waitFor(() -> !d.isShowing());
    }

    /** A bean whose customizer cannot be made: its BeanInfo names an interface. */
    public static class Uncustomizable {
    }

    /**
     * Introspection finds this class by the bean's class name plus "BeanInfo". The customizer it
     * names is an interface and cannot be instantiated.
     */
    public static class UncustomizableBeanInfo extends SimpleBeanInfo {
        public BeanDescriptor getBeanDescriptor() {
            return new BeanDescriptor(Uncustomizable.class, Customizer.class);
        }
    }

    @Test
    void aFailingCustomizerLeavesNoEditorsOfTheBeanBefore() {
        App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        editorFor("label");
        // The call runs on a thread of its own, so the test thread stays free to find and close
        // the ErrorDialog it raises.
        new Thread(() -> App.view().setPropertySheetTarget(new Uncustomizable())).start();
        Window error = App.showing(ErrorDialog.class);
        App.edt(error::dispose);
        // The Button's label editor, found just before, must be gone, even though the new target
        // never got editors of its own.
        assertNull(App.findIn(App.view().getPropertySheet(), PropertyText.class));
    }
}
