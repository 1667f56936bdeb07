package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ModelChangeEvent;

/**
 * This class represents an event that indicates that a bean
 * has been added to the design.
 */
public class BeanAddedEvent extends ModelChangeEvent
{
	/**
	 * Create a new bean add event.
	 */
	public BeanAddedEvent(Object source, Object detail) {
			super(source, detail);
	}
}
