/*
 * Keeps the state of a property binding being built in a BindPropertyDialog: the beans that can be
 * bound, the chosen source and target beans, their introspected property descriptors, and the
 * chosen descriptor for each side. Source candidates are bound, readable properties. Target
 * candidates are writable properties whose type is accepted by isSubclass against the source
 * property's type. Choosing a source clears the target state; choosing a target or a source
 * property rebuilds the target list. Item events update this state and then refresh the dialog.
 * Apply passes the four values to BeanFactory's top level and reports the result in a message
 * dialog, while Close or closing the window disposes the dialog.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////
//
//        BindPropertyDialogHandler Class 
//
///////////////////////////////////////////////////////////////////////////
/**
* Handles window and control events for the BindPropertyDialog.
*/
class BindPropertyDialogHandler implements ActionListener,
                                           ItemListener, 
                                           WindowListener {

    private static boolean DEBUG = false;

    BindPropertyDialog dialog;
    Object source;
    Object target;

    BeanSelection selection;
    PropertyDescriptor sourceProperty;
    PropertyDescriptor targetProperty;

    /**
     * These arrays run parallel to the dialog's property Choices, so a Choice index selects the
     * descriptor at the same index.
     */
    PropertyDescriptor[] targetProperties;
    PropertyDescriptor[] sourceProperties;

    /**
     * Created once in the constructor and reused on every Apply.
     */
    transient MessageDialog  msgDialog;

    /*
     * An array of all beans available to be bound.
     */
    protected Object[] availableBeans;

    public BindPropertyDialogHandler(BindPropertyDialog dialog,
                                     BeanSelection selection) {
        this.selection = selection;
        this.dialog = dialog;
        msgDialog = new MessageDialog(dialog.frame, "Bind Property", "",
                                      "info.gif");
    }
    
    public void setAvailableBeans(Object[] availableBeans) {
        this.availableBeans = availableBeans;
        // The first bean becomes the default target; with an empty array the current target is
        // kept.
        if (availableBeans.length > 0) {
            setTarget(availableBeans[0]);
        }
    }

    public void setSource(Object source) {

        this.source = source;
        // Target properties depend on the source property's type, so they are cleared here.
        // sourceProperty itself keeps its old value until setSourceProperty runs.
        targetProperties = null;
        targetProperty = null;
        sourceProperties = introspectForProperties(source, null, true);
    }

    /**
     * Returns null rather than an empty array both when nothing qualifies and when introspection
     * fails; failures also show an ErrorDialog. Sources need isBound and a read method. Targets
     * need a write method and, when allowsTypeOfClass is given, a type that isSubclass accepts.
     */
    PropertyDescriptor[] introspectForProperties(Object bean, 
                                                 Class allowsTypeOfClass,
                                                 boolean isSource) {

        BeanInfo info;
        PropertyDescriptor props[];
        debug("introspectForProperties on:"+bean);
        try {
            info = Introspector.getBeanInfo(bean.getClass());
            props = info.getPropertyDescriptors();
            if (props == null) {
                new ErrorDialog(dialog.frame, "PropertyNameDialog : couldn't find PropertyDescriptors");
                return null;
            }
        } catch (Exception e) {
            new ErrorDialog(dialog.frame, "PropertyNameDialog: Unexpected exception: \n"+e);
            return null;
        }

        Vector vec = new Vector();
        for (int i=0; i< props.length; i++) {
            PropertyDescriptor each = props[i];
            //include only properties suitable for binding
            // source: bound && readable
            // target: writeable
            // property of an acceptable type
            if (    (! isSource || each.isBound())
            &&  (! isSource || each.getReadMethod() != null)
            && (isSource || each.getWriteMethod() != null)
            && (allowsTypeOfClass == null || isSubclass(allowsTypeOfClass, each.getPropertyType()))) {
                vec.addElement(each);
            }
        }
        // Returning null keeps "no match" and "failure" the same for every caller.
        if (vec.isEmpty())
            return null;

        // convert the vector to an array             
        PropertyDescriptor[] result = new PropertyDescriptor[vec.size()];
        vec.copyInto(result);
        return result;
    }

    /**
     * When both beans are Components, replaces the BeanSelection with their parent containers;
     * otherwise it does nothing.
     */
    public void changeTheSelection() {
        if (! (source instanceof Component )||
            ! (target instanceof Component) || selection == null) {

            return;
        }

        Object[] beans = {((Component)source).getParent(),((Component)target).getParent()};
        selection.setSelection(beans);

    }

    public void setTarget() {
        // often the source has been changed and a new one made available for target
        // things can change 
        if (target != null) {
            // Re-filters the target's properties against the current sourceProperty, which may
            // have just changed.
            setTarget(target);
        }
    }


    public void setTarget(Object target) {
        this.target = target;
        targetProperties = null;
        targetProperty = null;
        // The filtered list is built only when both a target and a source property exist.
        if ((target != null) && (sourceProperty != null)) {
            Class acceptableType = sourceProperty.getPropertyType();
            targetProperties = introspectForProperties(target, acceptableType, false);
        }
        if (targetProperties != null && targetProperties.length > 0) {
            // Preselects the first target property, so Apply works without an explicit pick.
            setTargetProperty(0);
        }
    }

    public void setSourceProperty(int propertyIndex) {

        sourceProperty = null;
        if (sourceProperties != null) {
            int n = sourceProperties.length;
            // An out-of-range index leaves the property null, for example the -1 a Choice with no
            // selection returns.
            if (n > 0 && propertyIndex >= 0 && propertyIndex < n )
                sourceProperty = sourceProperties[propertyIndex];
        }
    }

    public void setTargetProperty(int propertyIndex) {

        targetProperty = null;
        if (targetProperties != null) {
            int n = targetProperties.length;
            if (n > 0 && propertyIndex >= 0 && propertyIndex < n)
                targetProperty = targetProperties[propertyIndex];
        }
    }

    public String[] getCurrentSourcePropertyNames() {
        String[] li = null;
        if (sourceProperties == null)
            return li;

        // Names keep the descriptor order, so the dialog's Choice indices map back to
        // sourceProperties.
        li = new String[sourceProperties.length];        // create the list if we have properties          
        for (int i=0; i < sourceProperties.length; i++) {
            li[i] = sourceProperties[i].getName();
        }
        return li;
    }

    public String[] getCurrentTargetPropertyNames() {
        String[] li = null;
        if (targetProperties == null)
            return li;

        li = new String[targetProperties.length];        // create the list if we have properties
        for (int i=0; i < targetProperties.length; i++) {
            li[i] = targetProperties[i].getName();
        }
        return li;
    }

    public int getBeanIndex(Object theBean) {
        // Comparison is by identity; an equal but distinct object gives -1.
        for (int i=0; i <availableBeans.length; i++) {
            if (theBean == availableBeans[i]) {
                return i;
            }
        }
        return -1;
    }

    public String[] getCurrentBeanNames() {
        String[] li = null;
        Class beanClass = null;
        BeanInfo info = null;

        // Uses each bean's BeanDescriptor display name; if any lookup fails, the whole result is
        // null.
        li = new String[availableBeans.length];        // create the list if we have beans      
        for (int i=0; i < availableBeans.length; i++) {
            beanClass = availableBeans[i].getClass();
            try {
                info = Introspector.getBeanInfo(beanClass);
            } catch (Exception e) {
                System.err.println("BindPropertyDialog: couldn't find BeanInfo for "+beanClass);
                e.printStackTrace();
                return null;
            }
            li[i] = info.getBeanDescriptor().getDisplayName();
        }
        return li;
    }

    /**
     * True when child is parent itself, any superclass of parent, or an interface listed directly
     * by parent or one of its superclasses. For example, parent Integer accepts Number, Object and
     * Comparable, but not String; two nulls are equal and give true.
     */
    static boolean isSubclass(Class parent, Class child) {
        if (parent == child)
            return true;
        else if (parent == null || child == null)
            return false;
        for (Class test=parent;test!=null;test=test.getSuperclass()) {
            if (test==child)
                return true;
            else if (child.isInterface()) {
                Class[] interfaces=test.getInterfaces();
                for (int i=0;i<interfaces.length;i++)
                    if (interfaces[i]==child)
                        return true;
            }
        }
        return false;
    }

    public void bindProperties() {
        // Passes the current four values unchecked; the dialog enables Apply only while
        // targetProperty is non-null.
        BeanFactory.getTopLevel().handlePropertyHookupCreate(source, sourceProperty, target, targetProperty);
    }

    /////////////////////////////////////////////////////////////////////////
    // event handlers - ItemListener

    public void itemStateChanged(ItemEvent itemEvent) {

        debug("itemstateChange on:"+dialog);
        Object choice = itemEvent.getSource();
        // Dispatches by the identity of the event source. Bean Choice indices are used directly on
        // availableBeans because both Choices were filled in that order.
        if (choice == dialog.sourceChoice) {
            // repopulate the sourcePropertyChoice and 
            // set target properties to null.

            int i = dialog.sourceChoice.getSelectedIndex();
            setSource(availableBeans[i]);
            dialog.initializeSourcePropertyChoice();
            // Picks up the freshly refilled property Choice's first item and rebuilds the target
            // list for it.
            dialog.initializeFromSourceProperty();
            changeTheSelection();
        } else if (choice == dialog.targetChoice) {
            // repopulate the targetPropertyChoice

            int i = dialog.targetChoice.getSelectedIndex();
            setTarget(availableBeans[i]);
            dialog.initializeTargetPropertyChoice();
            changeTheSelection();
        } else if (choice == dialog.sourcePropertyChoice ) {
            dialog.initializeFromSourceProperty();
        } else if (choice == dialog.targetPropertyChoice ) {
            setTargetProperty(dialog.targetPropertyChoice.getSelectedIndex());
        }
        // Re-evaluated after every change, so Apply follows whether a target property is set.
        dialog.applyButton.setEnabled(targetProperty != null);
        dialog.printCurrentSelection();

    }

    /////////////////////////////////////////////////////////////////////////
    // event handlers - ActionListener
    public void actionPerformed(ActionEvent actionEvent) {
        debug("action performed:"+actionEvent);
        Object button = actionEvent.getSource();

        if (button == dialog.closeButton) 
            dialog.dispose();

        else if (button == dialog.applyButton) {
            bindProperties();  //create the hookup

            // tell the user about the new binding
            // compute current selection and then strip off the 'Bind' at the begining
            String currentSelection = dialog.printCurrentSelection();
            // Drops the four characters of "Bind", leaving text such as " a.x to b.y", so the
            // message reads "Bound a.x to b.y. Test ...".
            currentSelection = currentSelection.substring(4, currentSelection.length());
            msgDialog.setMessage("Bound" + currentSelection +
                ". Test the bound property by changing the value.");
            msgDialog.setVisible(true);
        }

    }

    /////////////////////////////////////////////////////////////////////////
    // event handlers - WindowListener
    public void windowClosed(WindowEvent e) {}

    public void windowClosing(WindowEvent e) {
        // Closing the window disposes the dialog; the other window events are ignored.
        dialog.dispose();
    }

    public void windowDeiconified(WindowEvent e)  {}

    public void windowIconified(WindowEvent e) {}

    public void windowOpened(WindowEvent e) {}

    public void windowActivated(WindowEvent e) {}

    public void windowDeactivated(WindowEvent e) {}

    private static void debug(String s) {
        if (DEBUG)
            System.err.println("BindPropertyDialog:: "+s);
    }

}
