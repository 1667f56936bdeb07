package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ModelChangeEvent;

/** HookupRemovedEvent is a change event that is used to notify listeners 
  * that a hookup has been removed from the given bean. Conform to this private protocol
  * when you define models of your own to be used in BeanFactory.
  */
public class HookupRemovedEvent extends ModelChangeEvent 
{
    /**
     * The bean is the event source, and hookupInfo is passed along unchanged to ModelChangeEvent.
     */
    public HookupRemovedEvent(Object theBean, Object hookupInfo) 
    {
      super(theBean, hookupInfo);
    }
}
