// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the event a model hands its view when it changes; getEventData() is what the model passed.
package COM.ibm.desktop;

import java.util.EventObject;

public class ModelChangeEvent extends EventObject {
    private Object data;

    public ModelChangeEvent(Object source, Object data) {
        super(source);
        this.data = data;
    }

    public Object getEventData() {
        return data;
    }
}
