package COM.ibm.tools.beanfactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.Beans;

/*******************************************************************************
 *  The TestWindow class is a Window that holds the components being tested
 *  from the wrappers contained in the test panel.  TestWindow is for use 
 *  with BeanFactory and its purpose is to provide a window in which to run 
 *  the components being tested and still be able to access both the running 
 *  components and the corresponding panel on which the components are 
 *  represented as  wrappers. 
 */
public class TestWindow extends Dialog implements WindowListener {

	/**
	 *  variable for turning on and off the debug messages
	 */
	private static boolean debug = false;
	
	/**
	 *  The components being tested
	 */
	private Component[] testcomponents;
	/** 
	 * locations corresponding the the components being tested, save so they
	 * can be restored on close of window
	 */
	private Point[] locations;
	/** 
	 * wrappers that contain components being tested, in same order as 
	 * testcomponents, needed to restore in same order
	 */
	private Wrapper[] wrappers;
	/**
	 * the container class from which components are retrieved
	 */
	private Container container;
	
	/**
	 * per component states to set the used elements back
	 * after the test is finished and the test
	 * window is no longer visible
	 */
	private boolean[] wasEnabled;
	private boolean[] wasVisible;
	
    /*
	 * public constructor, the window is non-modal
	 */
	public TestWindow (Frame owner) {
		super(owner,"BeanFactory Test Window",false);
		// Without a layout manager, the locations set in resetTestComponents are kept as placed.
		setLayout(null);
		locations = null;
		wrappers = null;
		container = null;
		addWindowListener(this);
 	}
	
	/*
	 * This method is called from the GUI Builder Test
	 * to reset the test components
	 */
	public void resetTestComponents(Container c) {
		removeAll();
		// always have the most recent container
		container = c;
		// get the components from the container
		testcomponents = c.getComponents();
		// create a new list of end locations
		Point[] newlocations = new Point[testcomponents.length];
		// create a new list of wrappers
		Wrapper[] newwrappers = new Wrapper[testcomponents.length];
		wasEnabled = new boolean[testcomponents.length];
		wasVisible = new boolean[testcomponents.length];
		// for each component save the location and set its new location
		for (int i=0; i<testcomponents.length; i++) {
			// get component as a wrapper
			Wrapper wrapper = (Wrapper) testcomponents[i];
			Object bean = wrapper.getContents();
			// is this a component that can be tested
			if (Beans.isInstanceOf( bean,Component.class)){
				newwrappers[i] = wrapper;
				// get the old location and save it
				Component comp = (Component) Beans.getInstanceOf( bean ,Component.class);
				Point point = comp.getLocation();
				newlocations[i] = point;
				// get the wrappers location and set the components 
				// location to that translated by to new location
				Point containerloc = wrapper.getLocation();
				// Sums the component's offset inside its wrapper with the wrapper's offset in the
				// container, so the component appears where it sat on the panel; a wrapper at
				// (40,30) holding a component at (2,3) gives (42,33).
				containerloc.translate(point.x,point.y);
				comp.setLocation(containerloc);
				// save the its current enabled and visible state
				wasEnabled[i] = comp.isEnabled();
				wasVisible[i] = comp.isVisible();
				// make the component usable while it is tested
				comp.setEnabled(true);
				comp.setVisible(true);
				// remove component from container and place it in this window
				wrapper.remove(comp);
				add(comp);        
			} else {
				// this component cannot be tested
				newlocations[i]=null;
				newwrappers[i]=null;
			}
		} 
		// save the locations and wrappers so they can be restored on close 
		locations = newlocations;
		wrappers = newwrappers;
	}
	
	/*
	 * restore the locations when the window is closed
	 */
	private void restoreLocations() {
		debug("restoreLocations");
		// Only valid after resetTestComponents and before windowClosing clears the lists; index i
		// refers to the same component in every array.
		for (int i=0; i<locations.length; i++) {
			// untested components are represented by a null in the list
			if (locations[i] != null){
				Wrapper wrapper = wrappers[i];
				Component comp = wrapper.getContentsAsComponent();
				// restore the location, remove component from this
				// window and place it back in the container
				comp.setLocation(locations[i]);
				remove(comp);
				wrapper.add(comp);
				// restore the enabled and visible states
				comp.setEnabled(wasEnabled[i]);
				comp.setVisible(wasVisible[i]);
				
				debug("adding to wrapper: "+comp);
			}
		}
	}
	
	/* 
	 * override Container method getPreferredSize to dynamically determine 
	 * the preferred size 
	 */
	public Dimension getPreferredSize(){
		int maxx = 0;
		int maxy = 0;
		int minx = 0;
		int miny = 0;
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			Rectangle crect = c.getBounds();
			debug("getPreferredSize c bounds: "+crect);
			// A running minimum of 0 counts as unset, so the next component's coordinate replaces
			// it.
			minx = minx==0? crect.x: Math.min(minx,crect.x);
			miny = miny==0? crect.y: Math.min(miny,crect.y);
			maxx = Math.max(maxx,crect.x+crect.width);
			maxy = Math.max(maxy,crect.y+crect.height);
		}
		// Adds the left margin again so the right and bottom margins match the left and top;
		// components spanning x from 10 to 110 give a width of 120.
		int width = minx+maxx;
		int height = miny+maxy;
		debug("getPreferredSize: "+width+","+height);
		return new Dimension(width,height);
	}

	/*
	 * windowClosed 
	 */
	public void windowClosed(WindowEvent e) {
		debug( "windowClosed called");
	}

	/*
	 * windowClosing
  	 * restore locations, clear values in list
  	 */
	public void windowClosing(WindowEvent e) {
		debug( "windowClosing called");
		// set this windows visible state to false
		setVisible(false);
		debug( "after setVisible");
		// restore the components locations and reset their containers
		restoreLocations();
		// clear the lists
		locations = null;
		wrappers = null;
		container = null;
	}

	/*
	 * ignore other window events
	 */
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
   
	/** 
 	 * utility function for printing debug messages
 	 */ 
	private static void debug(String x) {
		if (debug) System.err.println("TestWindow:: "+x);
	}
}
