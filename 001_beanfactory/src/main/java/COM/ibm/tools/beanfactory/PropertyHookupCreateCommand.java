/*
 * handleDo makes a Binding, registers it through the source's public
 * addPropertyChangeListener(PropertyChangeListener) method found by reflection, and records in the
 * model a HookupWrapper labelled like text--->label. handleUndo removes that same Binding instance
 * and the wrapper; redo runs handleDo again, which makes a fresh Binding.
 */
package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.Command;

import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Binds a bound property of a source bean to a writable property of a target bean: a change of
 * the source property sets the target property. Adds a HookupWrapper to the model; undo removes
 * both.
 */
public class PropertyHookupCreateCommand extends Command {
    BeanSelection selection;
    Object source, target;
    PropertyDescriptor sourceProperty, targetProperty;
    Binding binding;
    HookupWrapper hookupwrapper;

    public PropertyHookupCreateCommand(BeanSelection s, Object source, PropertyDescriptor sourceProperty,
                                       Object target, PropertyDescriptor targetProperty) {
        super("Create Property Hookup", 2);
        this.selection = s;
        this.source = source;
        this.sourceProperty = sourceProperty;
        this.target = target;
        this.targetProperty = targetProperty;
    }

    protected void handleDo() {
        BeanFactoryModel m = (BeanFactoryModel) selection.getModel();
        binding = new Binding(target, sourceProperty.getName(), targetProperty.getName());
        try {
            // The method is looked up on the source's class at run time, so any bean with that
            // exact public method can be a source.
            source.getClass().getMethod("addPropertyChangeListener", new Class[] {PropertyChangeListener.class})
                  .invoke(source, new Object[] {binding});
        } catch (Exception e) {
            System.err.println("PropertyHookupCreateCommand caught " + e);
            // On failure nothing is recorded in the model, so no wrapper appears for a binding
            // that was never registered.
            return;
        }
        hookupwrapper = new HookupWrapper(HookupWrapper.PROPERTY_HOOKUP, source, target,
                                          sourceProperty.getName() + "--->" + targetProperty.getName());
        m.addHookup(hookupwrapper);
    }

    protected void handleUndo() {
        BeanFactoryModel m = (BeanFactoryModel) selection.getModel();
        try {
            source.getClass().getMethod("removePropertyChangeListener", new Class[] {PropertyChangeListener.class})
                  .invoke(source, new Object[] {binding});
            // The wrapper is removed only if removing the listener succeeded.
            m.removeHookup(hookupwrapper);
        } catch (Exception e) {
            System.err.println("PropertyHookupCreateCommand undo caught " + e);
        }
    }

    protected void handleRedo() {
        handleDo();
    }

    /** The listener that copies the source property's new value into the target property. */
    static class Binding implements PropertyChangeListener, Serializable {
        Object target;
        String sourceName, targetName;

        Binding(Object target, String sourceName, String targetName) {
            this.target = target;
            this.sourceName = sourceName;
            this.targetName = targetName;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // The listener receives every property change of the source, so changes to any
            // property but the bound one are ignored.
            if (!sourceName.equals(evt.getPropertyName()))
                return;
            try {
                // The target's descriptors are looked up again on each event; the first one that
                // has the target name and a write method receives the new value.
                PropertyDescriptor[] pds = Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors();
                for (int i = 0; i < pds.length; i++) {
                    Method w = pds[i].getWriteMethod();
                    if (pds[i].getName().equals(targetName) && w != null) {
                        w.invoke(target, new Object[] {evt.getNewValue()});
                        return;
                    }
                }
            } catch (Exception e) {
                // An exception from the setter is printed here and never reaches the source bean.
                System.err.println("property binding " + sourceName + "--->" + targetName + " caught " + e);
            }
        }
    }
}
