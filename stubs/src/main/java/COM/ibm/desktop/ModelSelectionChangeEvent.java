// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the event announced when a model selection changes.
package COM.ibm.desktop;

import java.util.EventObject;

public class ModelSelectionChangeEvent extends EventObject {
    public ModelSelectionChangeEvent(ModelSelection selection) {
        super(selection);
    }

    public ModelSelection getModelSelection() {
        return (ModelSelection) getSource();
    }
}
