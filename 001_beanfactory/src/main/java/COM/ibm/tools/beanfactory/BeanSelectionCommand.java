package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.Command;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * Command wrapper around model selection.
 */

public class BeanSelectionCommand extends Command {
    BeanSelection selection;
    Vector selectedBeans;
    Rectangle anchor;

    /**
     * Constructs a selection command with the presentation name of "Select Bean".
     */
    BeanSelectionCommand(BeanSelection selection, Rectangle anchor) {
        super("Select Bean");
        this.selection = selection;
        this.anchor = anchor;
        // selectedBeans stays null until setSelection is called. Doing or redoing before that
        // would fail in selectBeans.
        selectedBeans = null;
    }
    
    /**
     * Record that the current selection is now the new selection (beans).
     * Call me after creating this command and before doing this command.
     */
    public void setSelection(Object[] beans) {
        selectedBeans = new Vector();
        for (int i=0; i < beans.length; i++) {
            selectedBeans.addElement(beans[i]);
        }
        // This applies the new selection right away, not just records it. selectBeans adds to
        // whatever is already selected.
        handleRedo();
    }
    
    /**
     * return the anchor point of the mouse press which caused
     * this object to be created.
     */
    public Rectangle getAnchor() {
        return anchor;
    }
    
    protected void handleDo() {
        // Clearing first makes the result exactly the recorded beans, not the recorded beans plus
        // what was selected before.
        selection.deselectAll();
        handleRedo();
    }

    protected void handleUndo() {
        // selection is tied to model
        // the model already undone so don't change the model
        selection.deselectAll(); 
    }

    protected void handleRedo() {
        // selection is tied to model
        // the model already redone so don't change model
        selection.selectBeans(selectedBeans);
    }

    public boolean handleCanDo() {
        return true;
    }
}
