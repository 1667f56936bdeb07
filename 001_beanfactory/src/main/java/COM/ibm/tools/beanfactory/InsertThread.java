package COM.ibm.tools.beanfactory;

// Runs the toolbox's bean placement and creation on its own thread
class InsertThread extends Thread 
{
	private ToolBox toolbox;
	private int beanIndex;

	InsertThread(ToolBox tb, int beanIndex)
	{
		toolbox = tb;
		this.beanIndex = beanIndex;
		// Starts itself, so constructing the thread is enough to begin the insert.
		start();
	}

	public void run()
	{
		// Bean placement and creation run on this thread, not the caller's.
		toolbox.positionAndCreateBean(beanIndex);
	}
}
