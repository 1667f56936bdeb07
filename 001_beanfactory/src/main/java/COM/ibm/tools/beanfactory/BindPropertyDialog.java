/*
 * A non-modal dialog where the user builds one property binding. It shows the source bean, the
 * source property, the target bean and the target property as four Choice controls in one listbox
 * row, with a label below that spells out the pending binding. Every button, choice and window
 * event goes to a BindPropertyDialogHandler, which keeps the chosen beans and property
 * descriptors; the dialog reads names from it and copies its state into the Choices. Callers must
 * call initializeSourceTargetChoice before setSource or setTarget, because getBeanIndex reads the
 * bean array that call hands to the handler. setVisible(true) then refreshes both property lists
 * and the label.
 */
package COM.ibm.tools.beanfactory;

import COM.taligent.widget.MultiColumnListbox;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.util.Vector;

public class BindPropertyDialog extends Dialog {

    Button closeButton;
    Button applyButton;

    Choice sourceChoice;
    Choice targetChoice;

    Choice sourcePropertyChoice;
    Choice targetPropertyChoice;

    MultiColumnListbox listbox;
    Frame frame;
    Label currentSelectionLabel;

    private static boolean DEBUG = false;

    /**
     * Holds all binding state and receives every listener event. It is created before
     * createComponents, because createComponents registers it on each control.
     */
    private BindPropertyDialogHandler eh;
    /**
     * this inner class exists solely in order to override MultiColumnListbox's
     * minimum size, so the listbox only needs room for two rows.
     */

    static class MultiColumnListbox2 extends MultiColumnListbox {
        private BindPropertyDialog owner;

        public Dimension getMinimumSize() {
            // Fixed width of 100 and a height of exactly two rows, so the single row of Choices
            // fits without extra space.
            return new Dimension(100, 2*getRowHeight());
        }

        MultiColumnListbox2 (BindPropertyDialog owner) {
            super();
            this.owner = owner;
        }
    };

    BindPropertyDialog(Frame frame, BeanSelection selection) {
        super(frame, "Bind Properties Dialog", false);
        this.frame = frame;
        // The handler's constructor reads this.frame, so frame must be assigned before this line.
        this.eh = new BindPropertyDialogHandler(this, selection);
        createComponents();
        setSize(575, 150);
    }

    public void setSource(Object source) {
        // A null source is ignored, which leaves the handler's previous source and source property
        // list unchanged.
        if (source == null)  {
            return;
        }
        // The handler introspects the bean and clears its target property state. The Choice only
        // moves if the bean is found in availableBeans by identity.
        eh.setSource(source);
        int beanIndex = eh.getBeanIndex(source);
        if (beanIndex >= 0) {
            sourceChoice.select(beanIndex);
        }
    }

    public void setTarget( Object target) {
        // Unlike setSource, this passes null through, and the handler then clears the target
        // property list.
        eh.setTarget(target);
        int beanIndex = eh.getBeanIndex(target);
        if (beanIndex >= 0 )
            targetChoice.select(beanIndex);
    }

    public void initializeSourcePropertyChoice() {
        sourcePropertyChoice.removeAll();

        String[] propertyNames = eh.getCurrentSourcePropertyNames();
        // Null means the source has no bound, readable property, or introspection failed; the
        // Choice stays empty.
        if (propertyNames == null) {
            return;
        }

        for (int i=0; i<propertyNames.length; i++) {
            sourcePropertyChoice.add(propertyNames[i]);
        }
    }

    public void initializeTargetPropertyChoice() {
        targetPropertyChoice.removeAll();
        targetPropertyChoice.select(null);

        // Null when there is no target, no source property is chosen, or no writable property has
        // a compatible type.
        String[] propertyNames = eh.getCurrentTargetPropertyNames();
        if (propertyNames == null)
            return;

        for ( int i=0; i <propertyNames.length; i++)
            targetPropertyChoice.add(propertyNames[i]);
    }

    /**
     * Both bean Choices get the same names in the order of availableBeans, so a Choice index is
     * also an index into that array. The handler's setAvailableBeans also makes the first bean the
     * default target.
     */
    public void initializeSourceTargetChoice(Object[] availableBeans) {
        String[]  beanNames;

        sourceChoice.removeAll();
        targetChoice.removeAll();

        eh.setAvailableBeans(availableBeans);
        beanNames = eh.getCurrentBeanNames();
        debug("initializeSourceTargetChoice, "+beanNames);
        // Null when BeanInfo lookup fails for any bean; both Choices then stay empty.
        if (beanNames == null) 
            return;

        // tag duplicate bean names w/suffix <n> if necessary
        Vector vec = new Vector();
        // Repeated display names get a numeric suffix. For example, the names Button, Button,
        // Button become Button, Button<2>, Button<3>: the third name finds Button<2> already taken
        // and increments j to 3.
        for (int i=0; i<beanNames.length; i++) {
            String theName = beanNames[i];
            if (vec.contains(theName)) {
                int j = 2;
                String newName = theName +"<"+j+">";
                while (vec.contains(newName)) {
                    j++;
                    newName = theName +"<"+j+">";
                }
                theName = newName;
                vec.addElement(theName);
            } else {
                vec.addElement(theName);
            }
            sourceChoice.add(theName);
            targetChoice.add(theName);
        }
    }

    /**
     * Pushes the selected source property into the handler, then recomputes the target properties
     * through setTarget(), filtered by the new source property's type. It then refills the target
     * property Choice.
     */
    public void initializeFromSourceProperty() {

        // With no selection, the handler keeps its previous sourceProperty.
        if (sourcePropertyChoice.getSelectedIndex() >= 0 ) {
            eh.setSourceProperty(sourcePropertyChoice.getSelectedIndex());
        }

        // setTargetProperties
        eh.setTarget();
        // When items are added to an empty AWT Choice, the first one becomes selected. This
        // matches the handler's own setTargetProperty(0).
        initializeTargetPropertyChoice();

        // check for targetProperty selection
        if (targetPropertyChoice.getSelectedIndex() >= 0) {
            eh.setTargetProperty(targetPropertyChoice.getSelectedIndex());
        }
        // Apply is enabled only when some target property is selected.
        applyButton.setEnabled(targetPropertyChoice.getSelectedIndex() >= 0);
    }

    /**
     * On each show, both property lists and the label are rebuilt from handler state; hiding just
     * delegates.
     */
    public synchronized void setVisible(boolean vis) {
        if (vis) {
            initializeSourcePropertyChoice();
            initializeFromSourceProperty();
            printCurrentSelection();
            setResizable(false);
            super.setVisible(vis);
            // Requested after the dialog is shown, because focus can only go to a visible
            // component.
            closeButton.requestFocus();      // set focus at Close button
            return;
        }
        super.setVisible(vis);
    }

    public void createComponents() {

        setLayout(new BorderLayout());

        listbox = new MultiColumnListbox2(this);
        listbox.setHorizontalScrollbarVisible(false);
        currentSelectionLabel = new Label ("no selection", Label.CENTER);

        // initialize the listbox
        String[] columnNames = {"Source","Source Properties", " ", "Target" ,"Target Properties"};
        listbox.addColumns(columnNames);
        listbox.getColumnInfo(0).setWidth(125);
        listbox.getColumnInfo(1).setWidth(150);
        listbox.getColumnInfo(3).setWidth(125);
        listbox.getColumnInfo(4).setWidth(150);

        targetChoice = new Choice();
        sourceChoice = new Choice();
        sourcePropertyChoice = new Choice();
        targetPropertyChoice = new Choice();
        // The cell order follows columnNames; the blank third column is only a spacer, and its
        // width is left at the default.
        Object[] thisRow = {sourceChoice, sourcePropertyChoice, " ", targetChoice, targetPropertyChoice};
        listbox.addRow(thisRow);

        // add buttons  
        Panel p = new Panel();
        p.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 10));
        closeButton = new Button("Close");
        applyButton = new Button("Apply");
        p.add(closeButton);
        p.add(applyButton);

        // Stays disabled until a target property exists.
        applyButton.setEnabled(false);

        // add panels to dialog
        add(listbox, BorderLayout.NORTH);
        add(currentSelectionLabel, BorderLayout.CENTER);
        add (p, BorderLayout.SOUTH);

        // register listeners
        closeButton.addActionListener(eh);
        // The handler tells controls apart by comparing the event source against these fields, so
        // the fields must stay set after registration.
        applyButton.addActionListener(eh);

        sourceChoice.addItemListener(eh);
        targetChoice.addItemListener(eh);
        sourcePropertyChoice.addItemListener(eh);
        targetPropertyChoice.addItemListener(eh);

        addWindowListener(eh);
    }
    /**
     * Builds a string such as "Bind a.x to b.y", using "?" for each Choice with no selection
     * ("Bind ?.? to ?.?" when all are empty). It shows the string in the label and returns it; the
     * handler strips the leading "Bind" from the returned text.
     */
    protected String printCurrentSelection() {
        String undefinedName="?";
        String source = sourceChoice.getSelectedItem();
        String target = targetChoice.getSelectedItem();
        String sourceProperty = sourcePropertyChoice.getSelectedItem();
        String targetProperty = targetPropertyChoice.getSelectedItem();

        if (source == null ) {
            source = undefinedName;
        }
        if (target == null ) {
            target = undefinedName;
        }
        if (sourceProperty == null) {
            sourceProperty = undefinedName;
        }
        if (targetProperty == null) {
            targetProperty = undefinedName;
        }
        String s = "Bind " + source + "." +
            sourceProperty + " to " + target + "." +
                targetProperty;
        currentSelectionLabel.setText(s);
        return s;
    }

    private static void debug(String s) {
        if (DEBUG)
            System.err.println("BindPropertyDialog:: "+s);
    }

}
