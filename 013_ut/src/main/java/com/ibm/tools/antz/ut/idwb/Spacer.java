package com.ibm.tools.antz.ut.idwb;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A utility class to put a minimum amount of time between an action and the next approved action.
 *
 */
public class Spacer {
	
	private Timer timer;
	private Object monitor = this;
	
	/**
	 * Construct a new spacer
	 * 
	 * @param interval The gap between actions required, expressed as a number of milliseconds.
	 */
	public Spacer(int interval)
	{
		// A daemon thread, so the timer does not keep the JVM running once the build is done.
		timer = new Timer("Spacer", true); //$NON-NLS-1$
		// Fires at once and then every interval milliseconds. Each tick wakes at most one thread
		// blocked in space(). A tick with no thread waiting is lost, so a caller waits for the
		// next tick after it calls.
		timer.schedule(new NotifyMonitor(monitor), 0, interval);
	}

	/**
	 * Waits until the timer next signals the monitor.
	 * 
	 * @throws InterruptedException 
	 */
	public void space() throws InterruptedException
	{
		synchronized(monitor)
		{
			// The monitor is the Spacer itself, which is the object the timer task notifies.
			monitor.wait();
		}
	}
	
	private class NotifyMonitor extends TimerTask
	{
		private Object monitor;
		public NotifyMonitor(Object _monitor)
		{
			monitor = _monitor;
		}
		
		@Override
		public void run() {
			synchronized(monitor)
			{
				monitor.notify();
			}
		}
		
	}
}
