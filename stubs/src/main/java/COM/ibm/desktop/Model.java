// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the base of a document model. It keeps a changed flag and hands each change to the view of the
// controller it is connected to (the connection is transient, so a read-back model is reconnected
// by ComponentController.setModel).
package COM.ibm.desktop;

import java.io.Serializable;

public class Model implements IModel, Serializable {
    private transient ComponentController controller;
    private transient boolean modelChanged;

    public String getFileExtension() {
        return "mdl";
    }

    public void setModelChanged(boolean changed) {
        modelChanged = changed;
    }

    /** Hands the view a ModelChangeEvent whose getEventData() is data. */
    public void notifyOfModelChange(Object data) {
        ComponentController c = controller;
        if (c != null)
            c.modelChanged(new ModelChangeEvent(this, data));
    }

    void setComponentController(ComponentController c) {
        controller = c;
    }
}
