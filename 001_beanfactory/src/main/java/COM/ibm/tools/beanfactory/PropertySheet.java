/*
 * Introspects a target object and lists its visible read-write properties in a two-column listbox,
 * pairing each display name with a view built from that property's PropertyEditor. setTarget fills
 * parallel arrays indexed like the descriptor array: editors, last-known values, views and labels.
 * The EditedAdaptor registered on each editor, and on any customizer, is given this sheet.
 * wasModified writes an editor's new value to the bean through its setter. It then re-reads every
 * getter so that properties changed as a side effect are refreshed.
 */
package COM.ibm.tools.beanfactory;

import COM.taligent.util.SelectionSorter;
import COM.taligent.widget.BorderPanel;
import COM.taligent.widget.MultiColumnListbox;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PropertySheet extends BorderPanel {
  private static boolean debug;
  public final int PROPERTY_WIDTH = 100, VALUE_WIDTH = 150;
  /**
   * Returned by getPreferredSize; init sets it to 230 by 100.
   */
  private Dimension preferredSize;

  private MultiColumnListbox listbox;
  
  private Object               target;
  private PropertyDescriptor[] properties;
  private PropertyEditor[]     editors;
  /**
   * Last value read from each getter, indexed like properties; the sweep in wasModified compares
   * fresh getter results against it.
   */
  private Object[]             values;
  /**
   * Stays null for every property that gets no row.
   */
  private Component[]          views;
  private String[]             labels;

  private Frame   frame;
  private Label   targetName;
  private Button  customizerB;
  private transient Customizer customizer;

  public PropertySheet() {
    this(2);
  }
  
  public PropertySheet(int style) {
    super(style);
    init();
  }

  /**
   * Only the listbox, label and button are reset; the arrays from the last setTarget are kept.
   */
  public void clear() {
    listbox.removeAllRows();
    customizerB.setEnabled(false);
    targetName.setText("No selection");
    listbox.repaint();
  }

  /**
   * Called by the constructor; builds the property and value columns, the name label on top and
   * the customize button at the bottom.
   */
  public void init() {
    setBackground(Color.lightGray);
    setLayout(new BorderLayout());
    setPreferredSize(new Dimension(230, 100));
    listbox = new MultiColumnListbox();
    String[] columns = {"Property", "Value" };
    listbox.addColumns(columns);
    listbox.getColumnInfo(0).setSorter(new SelectionSorter());
    listbox.getColumnInfo(0).setWidth(PROPERTY_WIDTH);
    listbox.getColumnInfo(0).setForeground(Color.blue);
    listbox.getColumnInfo(1).setSorter(new SelectionSorter());
    listbox.getColumnInfo(1).setWidth(VALUE_WIDTH);
    listbox.setHorizontalSeparatorVisible(true);
    listbox.setVerticalSeparatorVisible(true);
    listbox.setRowHeight(25);
    listbox.setHorizontalScrollbarVisible(false);
    listbox.setSelectionForeground(Color.green);
    add("Center", listbox);
    
    targetName = new Label("No Selection", Label.LEFT);
    targetName.setFont(new Font("Dialog", Font.PLAIN, 14));
    this.add(targetName, "North");
    
    customizerB = new Button("Customize...");
    customizerB.setEnabled(false);
    add(customizerB, "South");
    PSheetButtonAdapter adapter = new PSheetButtonAdapter(this);
    customizerB.addActionListener(adapter);
  }

  public void setFrame(Frame f) {
    frame = f;
  }
  
  /**
   * Synchronized with wasModified so that a change event is never handled while the arrays are
   * being rebuilt.
   */
  public synchronized void setTarget(Object targ) {
	target = targ;
	
    if (target == null) {
    	clear();
    	return;
    }
    BeanDescriptor bd;
    String displayName;
    try {
      BeanInfo bi = Introspector.getBeanInfo(target.getClass());
      bd = bi.getBeanDescriptor();
      properties = bi.getPropertyDescriptors();
      displayName = bd.getDisplayName();
      Class custClass = bd.getCustomizerClass();
      boolean gotCustomizer = (custClass != null);
      customizer = null;
      if (gotCustomizer) {
	// Needs a public no-argument constructor; any failure here or in setObject falls into the
	// generic catch, which clears the sheet.
	customizer = (Customizer) custClass.newInstance();
	customizer.setObject(target);
	setCustomizer(customizer);
      }
      customizerB.setEnabled(gotCustomizer);
    } catch (IntrospectionException ex) {
      // Drop the previous target's rows and editors, which must not edit this target.
      clear();
      error("PropertySheet: Couldn't introspect", ex);
      return;
    } catch (Exception ex2) {
      clear();
      error("PropertySheet: Couldn't initialize customizer", ex2);
      return;
    }

    // does this component have an associated bean box wrapper? if so use
    // its bean name, if not use the displayName in its BeanDescriptor.
    if (target instanceof Component) {
      Component c = (Component) target;
      // A Component target's parent is cast to Wrapper, and its bean name is shown instead of the
      // descriptor's display name.
      Wrapper w = (Wrapper) c.getParent();
      targetName.setText(w.getBeanName());
    } else {
      targetName.setText(displayName);
    }

    // Sized to all descriptors, hidden and skipped ones included, so index i always matches
    // properties[i] in wasModified.
    editors = new PropertyEditor[properties.length];
    values = new Object[properties.length];
    views = new java.awt.Component[properties.length];
    labels = new String[properties.length];

    // Now build a property editor for each property
    EditedAdaptor adaptor = new EditedAdaptor(this);

    // The success path never calls clear, so the previous target's rows are removed here.
    listbox.removeAllRows();

    for (int i = 0; i < properties.length; i++) {
      // Don't display hidden or "expert" properties.
      if (properties[i].isHidden() || properties[i].isExpert()) {
	continue;
      }

      String name = properties[i].getDisplayName();
      Class type = properties[i].getPropertyType();
      Method getter = properties[i].getReadMethod();
      Method setter = properties[i].getWriteMethod();
      
      // If this property is read-only, don't display it.
      if (getter == null || setter == null) {
	  continue;
      }

      // Figure out the PropertyEditor.
      Object value = null;
      java.awt.Component view = null;
      try {
	Object args[] = {};
	value = getter.invoke(target, args);
	values[i] = value;
	PropertyEditor editor = null;
	// An editor class named by the descriptor wins; if it is absent or cannot be instantiated, the
	// editor registered for the property type is used.
	Class editorClass = properties[i].getPropertyEditorClass();
	if (editorClass != null) {
	  try {
	    editor = (PropertyEditor) editorClass.newInstance();
	  } catch (Exception ex) {
	    editor = null;
	  }
	}
	if (editor == null) {
	  editor = PropertyEditorManager.findEditor(type);
	}
	// Stored even when null, so wasModified's sweep skips this index.
	editors[i] = editor;
	if (editor == null) {
	  continue;
	}
	debug("settarget, property is: " + name);
	debug("settarget, type is: " + type);
	debug("settarget, getter is: " + getter);
	debug("settarget, setter is: " + setter);
	debug("settarget, (editor,value): " + editor + "," + value);
	
	// A null value is not passed on, so the editor keeps its own initial value.
	if (value != null)
	  editor.setValue(value);
	editor.addPropertyChangeListener(adaptor);

	// Views are tried in order: a paintable editor with a custom editor gets a canvas, one with
	// tags gets a selector, one with text gets a text field, and anything else gets no row.
	if (editor.isPaintable() && editor.supportsCustomEditor()) {
	  view = new PropertyCanvas(frame, editor);
	} else if (editor.getTags() != null) {
	  view = new PropertySelector(editor);
	} else if (editor.getAsText() != null) {
	  view = new PropertyText(editor);
	} else {
	  System.err.println("Skipping non-displayable property " + name);
	  continue;
	}
      } catch (Exception ex) {
	System.err.println("Skipping property " + name + " : " + ex);
	ex.printStackTrace();
	continue;
      }

      labels[i] = name;
      views[i] = view;

      if (views[i] != null) {
	Object cols[] = {labels[i], views[i] };
	listbox.addRow(cols);
      }
    }
  }

  protected void handleCustomize() {
    // Opens a dialog on a new Frame for the customizer built in setTarget.
    CustomizerDialog cd = new CustomizerDialog(new Frame(), customizer, target);
  }

  /**
   * Routes the customizer's change events through a new adaptor, so they reach the same update
   * path as the editors.
   */
  synchronized void setCustomizer(Customizer cust) {
    if (cust != null) {
      EditedAdaptor adaptor = new EditedAdaptor(this);
      cust.addPropertyChangeListener(adaptor);
    }
  }

  /**
   * The source editor is found by identity among editors; then every property is re-read.
   */
  synchronized void wasModified(PropertyChangeEvent evt) {
    // Delegate to "target" bean and update the displayed value.
    if (evt.getSource() instanceof PropertyEditor) {
      PropertyEditor editor = (PropertyEditor) evt.getSource();
      // Figure out which property it was.
      for (int i = 0; i < editors.length; i++) {
	if (editors[i] == editor) {
	  PropertyDescriptor desc = properties[i];
	  Object value = editor.getValue();
	  values[i] = value;
	  // Update the target bean.
	  Method setter = desc.getWriteMethod();
	  try {
	    Object args[] = new Object[1];
	    args[0] = value;
	    // Property vetoes arrive wrapped in InvocationTargetException and are shown as a warning
	    // rather than an error.
	    setter.invoke(target, args);
	  } catch (InvocationTargetException ex) {
	    if (ex.getTargetException() instanceof PropertyVetoException) {
	      warning("Vetoed; reason is: " + ex.getTargetException().getMessage());
	    } else {
	      error("InvocationTargetException while updating " + desc.getName(), ex);
	    }
	  } catch (Exception ex) {
	    error("Unexpected exception while updating " + desc.getName(), ex);
	  }
	  if (views[i] != null && views[i] instanceof PropertyCanvas) {
	    views[i].repaint();
	  }
	  break;
	}
      }
    }

    // Sweep through the updated set of properties and check if any of 
    // them properties have changed.
    for (int i = 0; i < properties.length; i++) {
      Object value;
      try {
	Method getter = properties[i].getReadMethod();
	Object args[] = {};
	value = getter.invoke(target, args);
      } catch (Exception ex) {
	value = null;
      }
      // A change is a different reference that is not equal, e.g. old "a" and new equal "a" is
      // unchanged, old "x" and new null is changed, old null and new "x" is changed.
      if (value != values[i] && (value == null || !value.equals(values[i]))) {
	// The property has changed.
	values[i] = value;
	if (editors[i] != null) {
	  // Pushing the value into the editor, then repainting, lets a text view reload its text from
	  // the editor.
	  editors[i].setValue(value);
	  if (views[i] != null) {
	    views[i].repaint();
	  }
	}
      }
    }
  }

  private void warning(String message) {
    // Shown in a dialog only; unlike error, nothing goes to standard error.
    ErrorDialog dlg = new ErrorDialog(frame, "Warning: " + message);
  }

  private void error(String message, Exception ex) {
    // The dialog text adds the exception's string form after a line break, while standard error
    // gets the message and stack trace.
    String s = message + ":\n" + ex;
    System.err.println(message);
    ex.printStackTrace();
    ErrorDialog dlg = new ErrorDialog(frame, s);
  }
  
  public Dimension getPreferredSize() {
    return preferredSize;
  }
  
  public void setPreferredSize(Dimension d) {
    preferredSize = d;
  }

  /**
   * PropertySheet debugging aid.
   *
   */
  private static void debug(String msg) {
    if (debug)
       System.err.println("PropertySheet:: " + msg);
  }
}
