/*
 * Tests for the main window's modes and options, each driven through the App helpers and started
 * with App.reset(). Menu items switch the canvas between three mode numbers, and each test checks
 * which beans are enabled and which side panels show. A side panel counts as hidden when its width
 * drops to 1. Other tests cover running the beans in a TestWindow, the View toggles, the grid
 * dialog and the palette dialog, in each case checking both the state the controls change and that
 * the dialog closes.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.event.WindowEvent;
import java.awt.Rectangle;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Modes, Test in window, the View toggles, Options > Grid and Options > Bean Palette. */
@Timeout(60)
class ModesTest {
    @BeforeEach
    void setUp() {
        App.reset();
    }

    @Test
    void modesSwitchCanvasPanelsAndBeans() {
        Wrapper w = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Component bean = w.getContentsAsComponent();
        BeanFactoryView view = App.view();

        App.menu("Visual Connect");
        // Mode numbers as these checks pin them: Visual Connect is 1, Run is 2 and Layout is 0.
        // The wrapper takes the same mode as the canvas.
        assertEquals(1, App.canvas().getMode());
        assertEquals(1, w.getMode());
        // Panel widths are awaited rather than asserted at once, unlike the mode numbers. A width
        // of exactly 1 is how a hidden panel is recognised here.
        App.waitFor(() -> view.getToolBox().getSize().width == 1);
        assertTrue(view.getPropertySheet().getSize().width > 1);

        App.menu("Run");
        assertEquals(2, App.canvas().getMode());
        // Run mode enables the bean so it takes input, and the switch back to Layout disables it
        // again.
        assertTrue(bean.isEnabled());
        App.waitFor(() -> view.getPropertySheet().getSize().width == 1);

        App.menu("Layout");
        assertEquals(0, App.canvas().getMode());
        assertFalse(bean.isEnabled());
        App.waitFor(() -> view.getToolBox().getSize().width > 1 && view.getPropertySheet().getSize().width > 1);
    }

    @Test
    void testInWindowRunsTheBeansAndGivesThemBack() {
        Wrapper w = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Component bean = w.getContentsAsComponent();
        AlignTest.push("Test beans in window");
        TestWindow tw = (TestWindow) App.showing(TestWindow.class);
        // While the TestWindow shows, the bean is reparented into it and enabled.
        assertSame(tw, bean.getParent());
        assertTrue(bean.isEnabled());
        // The close is sent as a WINDOW_CLOSING event instead of calling dispose, so the window's
        // own close handling runs; that handling puts the bean back into its wrapper, disabled.
        App.edt(() -> tw.dispatchEvent(new WindowEvent(tw, WindowEvent.WINDOW_CLOSING)));
        App.waitFor(() -> bean.getParent() == w);
        assertFalse(bean.isEnabled());
    }

    @Test
    void viewMenuTogglesPanelsAndConnectionGraph() {
        BeanFactoryView view = App.view();
        // Each View item toggles its panel: the first press hides or shows it, the second press
        // restores it.
        App.menu("Bean Palette");
        App.waitFor(() -> view.getToolBox().getSize().width == 1);
        App.menu("Bean Palette");
        App.waitFor(() -> view.getToolBox().getSize().width > 1);
        App.menu("Bean Properties");
        App.waitFor(() -> view.getPropertySheet().getSize().width == 1);
        App.menu("Bean Properties");
        App.waitFor(() -> view.getPropertySheet().getSize().width > 1);
        App.menu("Bean Connection Graph");
        App.waitFor(() -> view.getHookupViewer().isShowing());
        App.menu("Bean Connection Graph");
        App.waitFor(() -> !view.getHookupViewer().isShowing());
    }

    @Test
    void gridOptionsSetSizeShowAndSnap() {
        App.choose("Grid...");
        GridDialog d = (GridDialog) App.showing(GridDialog.class);
        TextField size = App.findIn(d, TextField.class);
        // AWT fires no ActionEvent or ItemEvent for programmatic setText or setState, so both
        // events are dispatched by hand on the event thread.
        App.edt(() -> {
            size.setText("20");
            size.dispatchEvent(new ActionEvent(size, ActionEvent.ACTION_PERFORMED, "20"));
            for (Checkbox c : new Checkbox[] {d.showGridCB, d.snapToGridCB}) {
                c.setState(true);
                c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c, ItemEvent.SELECTED));
            }
        });
        BeanFactoryCanvas canvas = App.canvas();
        assertEquals(20, canvas.getGridSize());
        assertTrue(canvas.isGridOn());
        assertTrue(canvas.isSnapToGrid());
        // OK only closes the dialog; the size, show and snap settings were already applied by the
        // events and checked above.
        App.press(d.okButton);
        App.waitFor(() -> !d.isShowing());
    }

    @Test
    void beanPaletteOptionsAddANewPalette() {
        App.choose("Bean Palette...");
        ToolboxDialog d = (ToolboxDialog) App.showing(ToolboxDialog.class);
        App.edt(() -> {
            d.toolboxPaletteTF.setText("Mine");
            // Add is enabled only after a text event reports the name, so the test waits for it
            // before pressing.
            d.toolboxPaletteTF.dispatchEvent(new TextEvent(d.toolboxPaletteTF, TextEvent.TEXT_VALUE_CHANGED));
        });
        App.waitFor(d.addButton::isEnabled);
        App.press(d.addButton);
        Choice palettes = App.findIn(App.view().getToolBox(), Choice.class);
        App.waitFor(() -> "Mine".equals(palettes.getSelectedItem()));
        // The new palette's button panel is placed directly inside the tool box.
        assertSame(App.view().getToolBox(), App.view().getToolBox().getButtonPanel("Mine").getParent());
        App.press(d.okButton);
        App.waitFor(() -> !d.isShowing());
        // Puts the tool box back on its default panel so the added palette is not left current.
        App.edt(() -> App.view().getToolBox().setCurrentButtonPanel(ToolBox.DefaultPanelName));
    }

    @Test
    void gridSizeRefusesTextThatIsNotAPositiveNumber() {
        App.choose("Grid...");
        GridDialog d = (GridDialog) App.showing(GridDialog.class);
        TextField size = App.findIn(d, TextField.class);
        int was = App.canvas().getGridSize();
        // "ten" is not a number and "0" is not positive. Each must leave the grid size unchanged
        // and reset the field to the old value, for example back to "8" if the size was 8.
        for (String text : new String[] {"ten", "0"}) {
            App.edt(() -> {
                size.setText(text);
                size.dispatchEvent(new ActionEvent(size, ActionEvent.ACTION_PERFORMED, text));
            });
            assertEquals(was, App.canvas().getGridSize());
            assertEquals(String.valueOf(was), size.getText());
        }
        App.press(d.okButton);
        App.waitFor(() -> !d.isShowing());
    }
}
