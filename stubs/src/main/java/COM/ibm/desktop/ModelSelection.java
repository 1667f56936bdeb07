// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the selection within a model. setEmpty/setNotEmpty announce a ModelSelectionChangeEvent through
// the owner (to the view and the selection listeners); the Edit menu works through canDelete,
// delete, undoDelete, canPasteFrom, pasteFrom, undoPaste and selectAll, which subclasses provide.
package COM.ibm.desktop;

import java.awt.datatransfer.Transferable;
import java.io.Serializable;

public abstract class ModelSelection implements Transferable, Cloneable, Serializable {
    private transient ModelSelectionOwner owner;
    private transient IModel model;
    private boolean empty = true;

    public ModelSelection(ModelSelectionOwner owner, IModel model) {
        this.owner = owner;
        this.model = model;
    }

    public ModelSelection(ModelSelection original) {
        this.owner = original.owner;
        this.model = original.model;
        this.empty = original.empty;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public void setModel(IModel model) {
        this.model = model;
    }

    public IModel getModel() {
        return model;
    }

    public ModelSelectionOwner getModelSelectionOwner() {
        return owner;
    }

    public void deselectAll() {
        setEmpty();
    }

    public abstract void selectAll();

    public boolean isEmpty() {
        return empty;
    }

    public boolean isNotEmpty() {
        return !empty;
    }

    public void setEmpty() {
        empty = true;
        announce();
    }

    public void setNotEmpty() {
        empty = false;
        announce();
    }

    protected void announce() {
        if (owner != null)
            owner.notifyOfModelSelectionChange(new ModelSelectionChangeEvent(this));
    }

    public boolean canDelete() {
        return false;
    }

    public Object delete() {
        return null;
    }

    public void undoDelete(Object data) {
    }

    public boolean canPasteFrom(Transferable trans) {
        return false;
    }

    public Object pasteFrom(Transferable trans) {
        return null;
    }

    public void undoPaste(Object data) {
    }
}
