package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.IModel;
import COM.ibm.desktop.ModelSelection;
import COM.ibm.desktop.ModelSelectionOwner;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages a selection of beans.
 * Used both as model for selection in BeanFactory and to pass the selected
 * beans to property dialogs.
 * Is a target for beans being pasted.
 */
public class BeanSelection extends ModelSelection {

    /**
     * Debug output stays off unless this is set to true; debug() checks it on every call.
     */
    private static boolean DEBUG = false;

    /**
     * Data flavor for transferring beans.
     */
    public static DataFlavor beansFlavor =
        new DataFlavor(BeanSelection.class, "BeansFlavor");

    /**
     * a vector of the objects (beans) currently selected in the container.
     */
    private Vector selectedBeans = new Vector();

    /**
     * The model of "primary selection object" we're managing
     *
     */
    transient private BeanFactoryModel model;

    /**
     * Specialized constructor which only selection owner can use.
     */
    public BeanSelection(ModelSelectionOwner owner, BeanFactoryModel model) {
        // Both constructors hand the model to the superclass and also keep a typed reference here,
        // so that removeBeans and addBeans can be called without a cast.
        super(owner, model);
        this.model = model;
        // A new selection starts empty. containsBean reports false while the selection is marked
        // empty.
        setEmpty();
    }
    
    /**
     * Constructor for a copy of another ModelSelection.
     */
    public BeanSelection(BeanSelection original) {
        super(original);
        this.model = original.model;
        // Vector.clone copies the list but not the beans. The copy and the original can change
        // their selections on their own, while still pointing at the same bean objects.
        selectedBeans = (Vector)original.selectedBeans.clone();
    }

    public Object clone() {
        return new BeanSelection(this);
    }

    // generic ModelSelection navigation
    public void setModel(IModel model) {
        super.setModel(model);
        // The model must be a BeanFactoryModel. Any other IModel throws ClassCastException, but
        // only after super.setModel has already stored it.
        this.model = (BeanFactoryModel)model;
    }

    ///////////////////////////////////////////////////////////////////////////
    // java.awt.datatransfer.Transferable related functions
    //
    public synchronized DataFlavor[] getTransferDataFlavors() {

        DataFlavor[] flavors = new DataFlavor[1];

        flavors[0] = beansFlavor;
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(beansFlavor);
    }

    public synchronized Object getTransferData(DataFlavor flavor)
        throws IOException, UnsupportedFlavorException {
        // This returns the live selection vector, not a copy. A receiver sees any later select or
        // deselect made on this selection.
        if (flavor.equals(beansFlavor))
            return selectedBeans;

        throw new UnsupportedFlavorException(flavor);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Command related functions
    //
    public boolean canDelete() {
        return isNotEmpty();
    }

    public Object delete() {
        // The copy is taken first because deselectAll below empties selectedBeans. The copy is
        // what undoDelete gets back.
        Vector deletedBeans = (Vector)selectedBeans.clone();
        model.removeBeans(selectedBeans);
        deselectAll();
        return deletedBeans;
    }

    public void undoDelete(Object data) {
        Vector deletedBeans = (Vector)data;
        // deselectAll and select the deleted beans 
        deselectAll();
        // The beans go back into the model before they are selected again.
        debug("undoDelete adding deletedBeans: "+deletedBeans);
        model.addBeans(deletedBeans);
        selectBeans(deletedBeans);
    }

    /**
     * Determines whether the selection can accept the current Transferable
     * object.
     */
    public boolean canPasteFrom(Transferable trans) {
        DataFlavor[] flavors;

        if (trans != null) {
            flavors = trans.getTransferDataFlavors();
            if (flavors != null) {
                for (int i = 0; i < flavors.length; i++) {
                    if (flavors[i].equals(beansFlavor))
                        return true;
                }

                // A flavor list that has no beansFlavor in it cannot be pasted.
                return false;
            }
        }

        // A null Transferable, or one that returns a null flavor list, cannot be pasted.
        return false;
    }

    /**
     * Pastes selected beans into the model 
     */
    public Object pasteFrom(Transferable trans) {
        Vector pastedBeans;

        if (trans == null)
            return null;
        try {
            // A wrong flavor or a non-Vector payload throws. The catch below turns that into a
            // null result.
            pastedBeans = (Vector)trans.getTransferData(beansFlavor);

            // translate location of pasted beans
            for (int i=0; i<pastedBeans.size(); i++) {
                Object bean = pastedBeans.elementAt(i);
                // move widgets by 10 pixels left and up
                if (bean instanceof Component) {
                    Component widget = (Component)bean;
                    // Only Component beans are moved. For example, a widget at (50, 40) ends up at
                    // (40, 30).
                    Point initLoc = widget.getLocation();
                    initLoc.translate(-10, -10);
                    widget.setLocation(initLoc);
                }
            }

            // add pasted beans to the Model
            model.addBeans(pastedBeans);

            // select the pasted clones
            selectBeans(pastedBeans);
            
            // The returned vector is the undo data later passed to undoPaste.
            return pastedBeans;
        } catch (Exception e) {
            // Any failure prints to stderr and returns null, so the caller records nothing to
            // undo.
            System.err.println(e);
            return null;
        }
    }

    public void undoPaste(Object data) {
        Vector clonedBeans = (Vector)data;
        
        // remove cloned beans from the Model and from the selection
        if (clonedBeans.size() > 0) {
            // An empty vector skips the model call.
            model.removeBeans(clonedBeans);
            for (int i = 0; i < clonedBeans.size(); i++)
                deselectBean(clonedBeans.elementAt(i));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ModelSelection overrides
    //
    public void deselectAll() {
        if (getNumBeansSelected() > 0) {
            selectedBeans.removeAllElements();
        }
        // The superclass is always called, even when the vector was already empty, so its empty
        // state gets reset.
        super.deselectAll();
    }

    /**
     * Selects every wrapped bean on the owner's canvas.
     * Does nothing if the owner is not a BeanFactory.
     */
    public void selectAll() {
        ModelSelectionOwner owner = getModelSelectionOwner();
        Component[] comps;
        
        if (owner instanceof BeanFactory) { 
            comps = ((BeanFactoryView)((BeanFactory)owner).getView()).getCanvas()
                .getComponents(); // only the widgets
            // This shortcut compares counts only, so it relies on every canvas component being a
            // bean.
            if ((selectedBeans.size()) == comps.length) {
                // All the beans are already selected. -- nothing to do
                // NOTE: this assumes all the components in the canvas are beans
                return;
            }
            for (int i=0; i< comps.length; i++) {
                if (comps[i] instanceof Wrapper) {
                    Wrapper wrapper = (Wrapper)(comps[i]);
                    if (! containsBean(wrapper))
                        selectedBeans.addElement(wrapper);
                }
            }
            setNotEmpty();
        }
    }

    /**
     * Adds a bean to the selection if it is not already selected.
     */
    public void selectBean(Object bean) {
        // Already selected beans are not added twice. Empty state is updated only when something
        // was added.
        if (!containsBean(bean)) {
            selectedBeans.addElement(bean);
            setNotEmpty();
        }
    }

    public void selectBeans(Vector beans) {
        boolean someAreNew = false;
        for (int i = 0; i < beans.size(); i++) {
            Object bean = beans.elementAt(i);
            debug("selectBeans considering bean: "+bean);
            if (!containsBean(bean)) {
                someAreNew=true;
                selectedBeans.addElement(bean);
            }
        }
        // setNotEmpty is called once, and only if at least one bean was actually new.
        if (someAreNew) setNotEmpty();
    }

    /**
     *  Replaces the selection with the given beans.
     *  Does nothing for a null or empty array.
     */
    public void setSelection(Object[] beans) {
        if (beans != null && beans.length > 0) {
            selectedBeans.removeAllElements();
            for (int i = 0; i < beans.length; i++) {
                Object bean = beans[i];
                if (!containsBean(bean)) {
                    selectedBeans.addElement(bean);
                }
            }
            setNotEmpty();
        }
    }

    public void deselectBean(Object bean){
        //nb: deselect implies bean was selected
        if (containsBean(bean)) {
            selectedBeans.removeElement(bean);
            // Removing the last bean marks the selection empty.
            if (selectedBeans.size() == 0)
                setEmpty();
            else
                setNotEmpty();
        }
    }
    
    /*---------------------------------------------------
     * Beans Access.
    ---------------------------------------------------*/
    
    public final synchronized Enumeration elements() {
        return selectedBeans.elements();
    }

    public final synchronized Object firstElement() {
        // This throws NoSuchElementException when nothing is selected.
        return selectedBeans.firstElement();
    }

    public final synchronized Object lastElement() {
        // This throws NoSuchElementException when nothing is selected.
        return selectedBeans.lastElement();
    }

    public final synchronized Object getElement(int index) {
        // This throws ArrayIndexOutOfBoundsException when index is outside 0 to
        // getNumBeansSelected()-1.
        return selectedBeans.elementAt(index);
    }

    public boolean containsBean(Object bean) {
        // The superclass empty flag is checked first. While the selection is marked empty, this
        // returns false whatever the vector holds.
        return !isEmpty() && selectedBeans.contains(bean);
    }

    public int getNumBeansSelected() {
        return selectedBeans.size();
    }

    public String toString() {
        return selectedBeans.toString();
    }

    static void debug(String s){
        if (DEBUG)
            System.err.println("BeanSelection:: "+s);
    }
}
