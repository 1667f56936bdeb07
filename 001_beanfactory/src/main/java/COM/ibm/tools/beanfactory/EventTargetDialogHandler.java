package COM.ibm.tools.beanfactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * DialogEventHandler for the EventTargetDialog.
 */
class EventTargetDialogHandler implements ActionListener, ItemListener, WindowListener, Runnable {

  EventTargetDialog dialog;
  ProgressBarDialog progressBar;

  /**
   * EventSetDescriptor[] of the current source.
   * might be null.
   */
  private EventSetDescriptor[] eventSets;

  /**
   * Currently selected eventsetdescr, or null;
   */
  private EventSetDescriptor esd;

  /**
   * Currently selected listener method:
   */
  private Method listenerMethod;

  /**
   * The currently selected target method, or null.
   */
  private Method targetMethod;

  /**
   * Current source Object, or null if unset.
   */
  protected Object source;

  /**
   * Current target Object, or null if unset.
   * by default, the first item in the list is the current target.
   */
  protected Object target;

  /**
   * MethodDescriptor[] of suitable methods on the current target.
   */
  private MethodDescriptor[] methods;

  /**
   * the list of methods on the listener that the source must send.
   * might be null.
   */
  private Method[] listenerMethods;

  /**
   * All available beans.
   */
  protected Object[] availableBeans;
    
  /**
   *
   * For when changing the target ends up changing the primary
   * selection in the composition editor.
   * 
   * note, can be null
   */
  private BeanSelection selection;

  public EventTargetDialogHandler(EventTargetDialog d, BeanSelection selection) {
    this.selection = selection;
    dialog = d;
    // One progress dialog is created here and reused for every Apply.
    progressBar = new ProgressBarDialog(d.frame, 400, 80, "Adapter Generator", "Generating and compiling adaptor class, please be patient...", ProgressBarDialog.STRIPED);
  }

  /**
   * Set the list of available beans and pick the first one as the source/target.
   */
  public void setAvailableBeans(Object[] bArr) {
    // bArr must be non-null. An empty array keeps the previous source and target.
    availableBeans = bArr;
    if (bArr.length > 0) {
      setSource(bArr[0]);
      setTarget(bArr[0]);
    }
  }

  /**
   * Set the event source.  Reinitialize everything else:
   */
  public void setSource(Object s) {
    if (s == null) {
      return;
    }
    source = s;
    eventSets = null;
    esd = null;
    listenerMethods = null;
    listenerMethod = null;
    methods = null;
    targetMethod = null;

    // Initialize the Event Sets Choice Menu:
    try {
      // On failure eventSets stays null, so no event sets are offered.
      eventSets = (Introspector.getBeanInfo(source.getClass())).getEventSetDescriptors();
    } catch (Exception e) {
      e.printStackTrace();
      new ErrorDialog(dialog.frame, "EventTargetDialog: Unexpected exception: \n" + e);
    }
  }

  /**
   * Selects the parents of source and target, only when both are Components and a selection object
   * exists.
   */
  public void changeTheSelection() {
    if ((source instanceof Component) && (target instanceof Component) && (selection != null)) {
      Object[] newList = {((Component) source).getParent(),
			  ((Component) target).getParent()};
      selection.setSelection(newList);
    }
  }

  /**
   * An out-of-range index leaves everything below the source cleared.
   */
  public void setEventSet(int index) {
    esd = null;
    listenerMethods = null;
    listenerMethod = null;
    methods = null;
    targetMethod = null;
    if (eventSets == null) {
      return;
    }
    int numEventSets = eventSets.length;
    if (numEventSets <= 0 || index < 0 || index >= numEventSets) {
      return;
    }
    esd = eventSets[index];
    listenerMethods = esd.getListenerMethods();
  }

  /**
   * The index comes from the event Choice, which lists listenerMethods in the same order. A
   * negative index leaves no listener method.
   */
  public void setEvent(int eventIndex) {
    listenerMethod = null;
    methods = null;
    targetMethod = null;
    debug("eventIndex is : " + eventIndex + ", listenerMethods.length is " + listenerMethods.length);
    if ((eventIndex < 0) || (listenerMethods.length <= 0)) {
      // we set null for the above 3, now leave without a current selection:
      return;
    }
    listenerMethod = listenerMethods[eventIndex];
  }

  /**
   * Re-runs method matching for the current target after the event changed.
   */
  public void setTarget() {
    if (target != null) {
      setTarget(target);  // force the repopulation of the target availability list
    }
  }

  public void setTarget(Object t) {
    debug("setTarget, target " + t);
    // The target is kept even without a listener method, so a later event choice can fill in its
    // methods.
    target = t;
    // reset this since it is tied to the target:
    methods = null;
    targetMethod = null;

    if (listenerMethod == null) {
      return;
    }
    if (t == null) {
      return;
    }

    debug("setTarget, after null check");
    // Sort possible method list on current target into two parts:
    //   1. methods w/ same or compatibile args
    //   2. all remaining method w/ no-arg call signature.
    Vector longMethods = new Vector();
    Vector shortMethods = new Vector();

    try {
      debug("Introspecting class: " + target.getClass());
      MethodDescriptor[] methArr = (Introspector.getBeanInfo(target.getClass())).getMethodDescriptors();
      Class[] listenerArgs = listenerMethod.getParameterTypes();

      for (int i = 0; i < methArr.length; i++) {
	MethodDescriptor md = methArr[i];
	Class[] targetArgs = md.getMethod().getParameterTypes();
	if ((targetArgs.length == 0) && (md.getMethod().getReturnType() == Void.TYPE)) {
	  // we have a void no-arg method call, add to "leftovers" list:
	  shortMethods.addElement(md);
	  debug("adding method: " + md);
	} else {
	  // check whether the arguments are compatible with the listener method's:
	  if (listenerArgs.length == targetArgs.length) {
	    boolean matched = true;
	    for (int j = 0; j < listenerArgs.length; j++) {
	      // Argument order is listener first: its argument must be assignable to the target's
	      // parameter.
	      if (isSubclass(listenerArgs[j], targetArgs[j]) == false) {
		matched = false;
		break;
	      }
	    }

	    if (matched) {
	      longMethods.addElement(md);
	      debug("adding method: " + md);
	    }
	  }
	}
      }

    } catch (Exception e) {
      e.printStackTrace();
      new ErrorDialog(dialog.frame, "EventTargetDialog: Unexpected exception: \n" + e);
      // methods and targetMethod stay null after a failure.
      return;
    }

    // Each group is sorted separately, so compatible methods always precede the no-arg ones.
    sortMethods(longMethods);
    sortMethods(shortMethods);

    // Create an array of the combined lists:
    int numLongMethods = longMethods.size();
    methods = new MethodDescriptor[ numLongMethods + shortMethods.size()];

    for (int i = 0; i < longMethods.size(); i++) {
      methods[i] = (MethodDescriptor) longMethods.elementAt(i);
    }

    for (int i = 0; i < shortMethods.size(); i++) {
      methods[i + numLongMethods] = (MethodDescriptor) shortMethods.elementAt(i);
    }

    if (methods.length == 0) {
      // no suitable methods found:
      new ErrorDialog(dialog.frame, "No suitable target method on\n" + target.getClass().getName());
    } else {
      // setting this to first one in the list by default
      targetMethod = methods[0].getMethod();
    }
  }

  /**
   * Lookup the index of inBean in availableBeans and return it.
   * return -1 if not found.
   */
  public int getBeanIndex(Object inBean) {
    int i;
    for (i = 0; i < availableBeans.length; i++) {
      if (inBean == availableBeans[i]) {
	return i;
      }
    }
    return -1;
  }

  public String[] getCurrentEventSetNames() {
    String[] nameArr = null;
    if (eventSets == null || eventSets.length <= 0) {
      return nameArr;
    }
    nameArr = new String[ eventSets.length ];
    for (int i = 0; i < eventSets.length; i++) {
      nameArr[i] = (eventSets[ i]).getDisplayName();
    }
    return nameArr;
  }

  public String[] getCurrentEventNames() {
    String[] nameArr = null;
    if (listenerMethods == null) {
      return nameArr;
    }

    nameArr = new String[ listenerMethods.length ];
    for (int i = 0; i < listenerMethods.length; i++) {
      nameArr[i] = (listenerMethods[ i]).getName();
    }
    return nameArr;
  }

  /**
   * Returns one display name per bean, duplicates included. A single introspection failure returns
   * null for the whole list.
   */
  public String[] getCurrentBeanNames() {
    BeanInfo binfo = null;

    String[] nameArr = new String[ availableBeans.length];

    for (int i = 0; i < availableBeans.length; i++) {
      // The purpose here is to get and display the "title" of  the bean in the pulldown menu
      // so need the BeanDescriptor to get the displayName:
      Class beanClass = availableBeans[i].getClass();

      try {
	binfo = Introspector.getBeanInfo(beanClass);
      } catch (Exception e) {
	System.err.println("EventTargetDialog: couldn't find BeanInfo for " + beanClass);
	e.printStackTrace();
	return null;
      }

      nameArr[ i ] = (binfo.getBeanDescriptor()).getDisplayName();
    }
    return nameArr;
  }

  public String[] getTargetMethodNames() {
    String[] nameArr = null;
    debug("getTargetMethodNames, methods is " + methods);
    if (methods == null || methods.length <= 0) {
      return nameArr;
    }

    nameArr = new String[ methods.length ];
    for (int i = 0; i < methods.length; i++) {
      nameArr[i] = (methods[ i]).getName();
    }
    return nameArr;
  }

  /**
   * Passes the current selection as is. It is called from run() on a worker thread.
   */
  public void doHookup() {
    BeanFactory.getTopLevel().handleEventHookupCreate(this.esd, this.listenerMethod, this.source, this.target, this.targetMethod);
  }
    
  /**
   * Sort the supplied Vector in place, using a "Bubble" sort method.
   */
  private static void sortMethods(Vector v) {
    MethodDescriptor temp;
    for (int i = v.size() - 2; i >= 0; i--) {
      for (int j = 0; j <= i; j++) {
	if (((MethodDescriptor) v.elementAt(j)).getName().compareTo(((MethodDescriptor) v.elementAt(j + 1)).getName()) > 0) {
	  temp = (MethodDescriptor) v.elementAt(j);
	  v.setElementAt(v.elementAt(j + 1), j);
	  v.setElementAt(temp, j + 1);
	}
      }
    }
  }

  /**
   * Query if class c is superClass, a subclass of it, or (for an
   * interface) implements it.
   */
  static boolean isSubclass(Class c, Class superClass) {
    Class nextClass;
    if (c == superClass) {
      return true;
    }

    if ((c == null) || (superClass == null)) {
      return false;
    }

    nextClass = c;
    while (nextClass != null) {
      if (nextClass == superClass) {
	return true;
      }
      if (superClass.isInterface()) {
	Class[] ifaces = nextClass.getInterfaces();
	for (int i = 0; i < ifaces.length; i++) {
	  if (isSubclass(ifaces[ i], superClass)) {
	    return true;
	  }
	}
      }
      nextClass = nextClass.getSuperclass();
    }

    return false;
  }

  public void run() {
    progressBar.setVisible(true);
    doHookup();
    progressBar.setMessage("All done!");
    progressBar.setVisible(false);
  }

  // ---------------------------- TO Satisfy the Interfaces: 

  public void itemStateChanged(ItemEvent e) {
    Object source = e.getSource();
    debug("itemStateChanged from: " + source);

    dialog.applyButton.setEnabled(false);

    if (source == dialog.sourceChoice) {
      int selectedIndex = dialog.sourceChoice.getSelectedIndex();
      setSource(availableBeans[ selectedIndex]);
      dialog.initializeEventSetChoice();
      dialog.initializeFromEventSet();
      changeTheSelection();
    } else if (source == dialog.targetChoice) {
      int selectedIndex = dialog.targetChoice.getSelectedIndex();
      setTarget(availableBeans[ selectedIndex]);
      dialog.initializeTargetMethodChoice();
      changeTheSelection();
    } else if (source == dialog.sourceEventSetChoice) {
      dialog.initializeFromEventSet();
    } else if (source == dialog.sourceEventChoice) {
      setEvent(dialog.sourceEventChoice.getSelectedIndex());
      // A new event invalidates the target's method list.
      setTarget(target);  // force the repopulation of the target availability list
      dialog.initializeTargetMethodChoice();
    } else if (source == dialog.targetMethodChoice) {
      int selectedIndex = dialog.targetMethodChoice.getSelectedIndex();
      targetMethod = methods[selectedIndex].getMethod();
    }

    // enable the "Apply" button once a valid target method is selected:
    if (targetMethod != null) {
      dialog.applyButton.setEnabled(true);
    }
    dialog.printCurrentSelection();
  }

  public void actionPerformed(ActionEvent ae) {
    debug("action performed:" + ae);
    Object source = ae.getSource();
    if (source == dialog.closeButton) {
      dialog.dispose();
    } else if (source == dialog.applyButton) {
      // doHookup runs on its own thread so the gui does not lock up:
      new Thread(this).start();
    }
  }

  public void windowClosed(WindowEvent e) {
  }

  /**
   * Closing the window disposes the dialog, the same as the Close button.
   */
  public void windowClosing(WindowEvent e) {
    dialog.dispose();
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }

  private static boolean debug = false;

  private static void debug(String s) {
    if (debug) {
      System.err.println("EventTargeDialogHandler:: " + s);
    }
  }
}
