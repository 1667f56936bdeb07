package COM.ibm.tools.beanfactory;

/**
 * Set the current bean to be the new bean object on a separate thread.
 */

class SetBeanThread extends Thread {

	Object newBean;
	BeanFactoryGUIHandler mainHandler;

	/**
	 * The thread starts as soon as it is constructed, so doSetCurrentBean runs off the caller's
	 * thread.
	 */
	SetBeanThread(BeanFactoryGUIHandler m, Object b) {
		newBean = b;
		mainHandler = m;
		start();
	}

	public void run() {
                mainHandler.doSetCurrentBean(newBean);
        }

}
