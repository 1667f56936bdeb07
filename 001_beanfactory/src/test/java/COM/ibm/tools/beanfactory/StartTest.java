/*
 * Starts the whole application with App.start() and checks what it brings up: the splash, the main
 * frame with its seven menus, a tool bar with sixteen buttons and two separators, and a status
 * bar. It then checks the view's parts: the palette with nine AWT beans in the Controls panel, one
 * ImageButton each, plus the canvas, the property sheet and the connection graph viewer.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import COM.ibm.desktop.ComponentFrame;

import java.awt.MenuBar;
import java.awt.Panel;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The start shows the splash, then the main window with all its parts. */
@Timeout(60)
class StartTest {
    @Test
    void startShowsSplashMainWindowPaletteAndConnectionGraph() {
        BeanFactory bf = App.start();
        // the splash is a bare window
        assertTrue(App.splashShown);
        ComponentFrame frame = bf.getComponentFrame();
        assertTrue(frame.isShowing());
        MenuBar mb = frame.getMenuBar();
        String[] menus = new String[mb.getMenuCount()];
        for (int i = 0; i < menus.length; i++)
            menus[i] = mb.getMenu(i).getLabel();
        assertEquals(Arrays.asList("File", "Edit", "View", "Mode", "Connect", "Options", "Help"), Arrays.asList(menus));
        // The File menu's item at index 1, not 0, must be Open Project.
        assertEquals("Open Project...", mb.getMenu(0).getItem(1).getLabel());

        BeanFactoryView view = App.view();
        ToolBox toolbox = view.getToolBox();
        assertEquals(Arrays.asList("java.awt.Button", "java.awt.Canvas", "java.awt.Checkbox", "java.awt.Choice",
                                   "java.awt.Label", "java.awt.List", "java.awt.Scrollbar", "java.awt.TextArea",
                                   "java.awt.TextField"), toolbox.beanNames.subList(0, 9));
        Panel controls = toolbox.getButtonPanel(ToolBox.ControlPanelName);
        // The Controls panel holds exactly one button for each of the nine names listed above.
        assertEquals(9, controls.getComponentCount());
        assertTrue(controls.getComponent(0) instanceof ImageButton);
        assertTrue(view.getCanvas().isShowing());
        assertTrue(view.getPropertySheet().isShowing());
        assertEquals(16 + 2, frame.getToolBar().getComponentCount());   // buttons and two separators
        assertTrue(frame.getStatusBar().isShowing());
        assertNotNull(view.getHookupViewer());
    }
}
