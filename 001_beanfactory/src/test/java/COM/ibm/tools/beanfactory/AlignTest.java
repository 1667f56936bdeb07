/*
 * Checks the tool bar's align, match and distribute buttons on three button beans. The buttons
 * enable only once two or more beans are selected, and each edit takes its values from a, the
 * first bean in the selection. A Match size is then undone through the Undo menu item. Each test
 * starts from App.reset, so the canvas is empty and nothing is left to undo.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import COM.ibm.desktop.TToolButton;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Align, match and distribute from the tool bar. */
@Timeout(60)
class AlignTest {
    @BeforeEach
    void setUp() {
        App.reset();
    }

    /** The tool button with the help text the status bar shows for it. */
    static TToolButton toolButton(String help) {
        // Scans only the tool bar's direct children, and the first TToolButton whose help text
        // equals help wins; no match fails the test with an AssertionError.
        for (Component c : App.start().getComponentFrame().getToolBar().getComponents())
            if (c instanceof TToolButton && help.equals(((TToolButton) c).getHelpText()))
                return (TToolButton) c;
        throw new AssertionError("no tool button " + help);
    }

    static void push(String help) {
        TToolButton b = toolButton(help);
        // A press at (3,3) inside the button and then a release with no buttons down, as a user's
        // click; settle then lets the edit and its repaint run before the caller asserts.
        App.mouse(b, MouseEvent.MOUSE_PRESSED, 3, 3, InputEvent.BUTTON1_DOWN_MASK);
        App.mouse(b, MouseEvent.MOUSE_RELEASED, 3, 3, 0);
        App.settle();
    }

    @Test
    void alignMatchAndDistributeTwoOrMoreSelected() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.Button", new Rectangle(200, 90, 80, 30));
        Wrapper c = App.insert("java.awt.Button", new Rectangle(400, 150, 60, 30));
        App.selection().setSelection(new Object[] {a});
        // Waiting on a single selection first proves the button is disabled, so the later enable
        // comes from the three-bean selection.
        App.waitFor(() -> !toolButton("Align top edges").isEnabled());
        App.selection().setSelection(new Object[] {a, b, c});
        App.waitFor(() -> toolButton("Align top edges").isEnabled());

        push("Align top edges");
        assertEquals(20, b.getY());
        assertEquals(20, c.getY());
        push("Match width");
        assertEquals(100, b.getWidth());
        assertEquals(100, c.getWidth());
        push("Distribute horizontally");
        // After Match width, a spans 20 to 120; both gaps must come out equal while a, the
        // leftmost, stays at x 20.
        assertEquals(b.getX() - (a.getX() + a.getWidth()), c.getX() - (b.getX() + b.getWidth()));
        assertEquals(20, a.getX());
        // the bean inside its wrapper follows the wrapper's new size at once, and again on Undo
        push("Match size");
        // c takes a's height of 40, and Undo gives back its inserted height of 30.
        assertEquals(40, c.getHeight());
        assertBeanFills(c);
        App.menu("Undo");
        assertEquals(30, c.getHeight());
        assertBeanFills(c);
    }

    static void assertBeanFills(Wrapper w) {
        // The contents are inset by Wrapper.BORDER on every side, so each dimension is 2 * BORDER
        // smaller than the wrapper's.
        assertEquals(w.getWidth() - 2 * Wrapper.BORDER, w.getContentsAsComponent().getWidth());
        assertEquals(w.getHeight() - 2 * Wrapper.BORDER, w.getContentsAsComponent().getHeight());
    }
}
