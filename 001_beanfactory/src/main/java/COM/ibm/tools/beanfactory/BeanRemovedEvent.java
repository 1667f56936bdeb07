package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ModelChangeEvent;

/**
 * An event which gets fired when BeanFactory removes a bean
 */

public class BeanRemovedEvent extends ModelChangeEvent
{
//----------------------------------------------------------------------------
// Constructor
//----------------------------------------------------------------------------

/**
 * Create a simple event from the specified source to fire to
 * listeners.
 *
 * @param source      object to fire event from
 * @param data        data to fire to listeners
 */
    public BeanRemovedEvent(Object source, Object data)
    {
        // data is a single removed bean or a Vector of them. BeanFactoryView.handleModelChange
        // accepts both forms.
        super(source, data);
    }
}
