// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the panel that shows a model. It adds no listener to itself, so subclasses can keep using the
// old mouseDown/mouseDrag event methods.
package COM.ibm.desktop;

import java.awt.Panel;

public class ModelView extends Panel {
    private transient ComponentController controller;

    /** Called once the view sits in its frame. */
    public void initialize() {
    }

    public ComponentController getComponentController() {
        return controller;
    }

    void setComponentController(ComponentController c) {
        controller = c;
    }

    /** The controller's current model. */
    public IModel getModel() {
        return controller == null ? null : controller.getModel();
    }

    public void handleModelChange(ModelChangeEvent event) {
    }

    public void handleModelSelectionChange(ModelSelectionChangeEvent event) {
    }
}
