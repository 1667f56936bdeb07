package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.Command;

import java.awt.Rectangle;

/**
 * A command for resizing a bean
 */
public class BeanResizeCommand extends Command
{
//----------------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------------

    /**
     * Construct a bean resize command.
     * @param selection the current bean selection
     * @param anchor the anchor rectangle
     */
    BeanResizeCommand(BeanSelection selection, Rectangle anchor)
    {
        // Resizes only the first wrapper in the selection. The anchor is stored for callers and is
        // not used here.
        super("Resize Bean");
        this.selection = selection;
        this.oldBounds = null;
        this.newBounds = null;
        this.anchor    = anchor;
    }

//----------------------------------------------------------------------------
// Update
//----------------------------------------------------------------------------

    /**
     * Return the selection resized by the command
     */
    public BeanSelection getBeanSelection()
    {
        return selection;
    }

    /**
     * Return the anchor rectangle
     */
    public Rectangle getAnchor()
    {
        return anchor;
    }

//----------------------------------------------------------------------------
// Update
//----------------------------------------------------------------------------

    /**
     * Set the new bounds to the specified region
     */
    public void setNewBounds(Rectangle r)
    {
        newBounds = r;
        // Applied immediately, so it can be called repeatedly while dragging.
        handleRedo();
    }

//----------------------------------------------------------------------------
// Command overrides
//----------------------------------------------------------------------------

    /**
     * Do the command's operation.
     */  
    protected void handleDo()
    {
        if (!selection.isEmpty())
        {
            // newBounds starts as the old bounds, so redo before setNewBounds leaves the size
            // unchanged.
            oldBounds = ((Wrapper)selection.firstElement()).getBounds();
            newBounds = oldBounds;
        }
        handleRedo();
    }


    /**
     * Undo the command's operation.
     */
    protected void handleUndo()
    {
        // Restores only if the command was done on a non-empty selection.
        if (oldBounds != null)
        {
            ((Wrapper)selection.firstElement()).setBounds(oldBounds);
        }
    }
 
    /**
     * Redo the command's operation.
     */
    protected void handleRedo()
    {
        Wrapper wrapper=(Wrapper)selection.firstElement();
        wrapper.setBounds(newBounds);
        wrapper.repaint();
    }

    /**
     * Determine whether the command can be done.
     */
    public boolean handleCanDo()
    {
        if (selection.isEmpty())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

//----------------------------------------------------------------------------
// Member variables
//----------------------------------------------------------------------------

    BeanSelection selection;
    Rectangle     oldBounds;
    Rectangle     newBounds;
    Rectangle     anchor;
}
