/*
 * Hands one menu event to the handler on a new thread, which the constructor starts at once.
 */
package COM.ibm.tools.beanfactory;

import java.awt.AWTEvent;

class MenuWorkerThread extends java.lang.Thread {
    
    BeanFactoryGUIHandler handler;
    AWTEvent evt;
    
    MenuWorkerThread (BeanFactoryGUIHandler h, AWTEvent ev) {
	super ();
	handler = h;
	evt = ev;
	start ();
    }
    
    public void run () {
	handler.handleMenuItem (evt);
    }
}
