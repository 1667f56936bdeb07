// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the frame of a controller: tool bar on top, the view in the centre, status bar at the bottom.
package COM.ibm.desktop;

import java.awt.BorderLayout;
import java.awt.Frame;

public class ComponentFrame extends Frame {
    private ComponentController controller;
    private TToolBar toolBar = new TToolBar();
    private TStatusBar statusBar = new TStatusBar();

    public ComponentFrame(ComponentController controller, String title) {
        super(title);
        this.controller = controller;
        setLayout(new BorderLayout());
        add(toolBar, BorderLayout.NORTH);
        add(statusBar, BorderLayout.SOUTH);
    }

    public ComponentController getComponentController() {
        return controller;
    }

    public TToolBar getToolBar() {
        return toolBar;
    }

    public TStatusBar getStatusBar() {
        return statusBar;
    }
}
