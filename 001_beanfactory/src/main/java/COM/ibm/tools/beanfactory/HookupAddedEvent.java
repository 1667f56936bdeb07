package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ModelChangeEvent;

/** HookupAddedEvent is a change event that is used to notify listeners 
  * that a hookup has been added to the given bean. Conform to this private protocol
  * when you define models of your own to be used in BeanFactory.
  */
public class HookupAddedEvent extends ModelChangeEvent 
{
    /**
     * The model is the event source, and hookupInfo is passed along unchanged to ModelChangeEvent.
     */
    public HookupAddedEvent(Object model, Object hookupInfo) 
    {
      super(model, hookupInfo);
    }
}
