/*
 * Makes moving the selected wrappers undoable. handleDo records each wrapper's location keyed by
 * the wrapper, and handleUndo puts those locations back. move and handleRedo apply a Vector of
 * Points, pairing them with the selection in enumeration order. move may be called repeatedly, for
 * example during a drag, and each call replaces the target list and applies it at once. The start
 * point is only stored and returned.
 */
package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.Command;

import java.awt.Component;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A command for moving a bean(s)
 */
public class BeanMoveCommand extends Command
{
//----------------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------------

    /**
     * Construct a bean move command.
     */
    BeanMoveCommand(BeanSelection selection, Point startPoint)
    {
        super("Move Bean");
        this.selection = selection;
        this.startPoint = startPoint;
        // Both position sets stay null until handleDo or move runs, and while newPositions is null
        // a redo moves nothing.
        this.oldPositions = null;
        this.newPositions = null;
    }

//----------------------------------------------------------------------------
// Update
//----------------------------------------------------------------------------

    /**
     * Return the wrapper selection
     */
    public BeanSelection getBeanSelection()
    {
        return selection;
    }


    /**
     * Return the start point
     */
    public Point getStartPoint()
    {
        return startPoint;
    }


//----------------------------------------------------------------------------
// Update
//----------------------------------------------------------------------------

    /**
     * Move the wrapper(s) to the specified positions.
     */
    public void move(Vector newPositions)
    {
        this.newPositions = newPositions;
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
            // The snapshot is keyed by wrapper, so undo restores every location without depending
            // on selection order.
            oldPositions=new Hashtable(selection.getNumBeansSelected());
            Enumeration selectionItems=selection.elements();
            while (selectionItems.hasMoreElements())
            {
                Wrapper wrapper=(Wrapper)selectionItems.nextElement();
                oldPositions.put(wrapper,wrapper.getLocation());
            }
        }
        // If move has already supplied positions they are reapplied here; otherwise nothing moves.
        handleRedo();
    }

    /**
     * Undo the command's operation.
     */
    protected void handleUndo()
    {
        // Undo does nothing if handleDo never ran or found the selection empty.
        if (oldPositions!=null)
        {
            Component parent=null;
            Enumeration wrappers=oldPositions.keys();
            while (wrappers.hasMoreElements())
            {
                Wrapper wrapper=(Wrapper)wrappers.nextElement();
                wrapper.setLocation((Point)oldPositions.get(wrapper));
                // Only the first wrapper's parent is kept, and it is repainted once after all the
                // wrappers are moved.
                if (parent==null)
                {
                    parent = wrapper.getParent();
                }
            }
            if (parent != null)
            {
                parent.repaint();
            }
        }
    }

/**
 * Redo the command's operation.
 */
    protected void handleRedo()
    {
        if (newPositions!=null)
        {
            Component parent=null;
            Enumeration selectionItems=selection.elements();
            int nextPosition=0;
            // Pairing stops at the shorter of the two lists. For example, with three selected
            // wrappers and two points, the third wrapper stays where it is.
            while (nextPosition<newPositions.size() && selectionItems.hasMoreElements())
            {
                Wrapper wrapper=(Wrapper)selectionItems.nextElement();
                wrapper.setLocation((Point)newPositions.elementAt(nextPosition));
                if (parent==null)
                    parent = wrapper.getParent();
                nextPosition++;
            }
            if (parent != null)
                parent.repaint();
        }
    }

    /**
     * Determine whether the command can be done.
     */
    public boolean     handleCanDo()
    {
        // Command is valid if it has a selection.

        if (selection.isEmpty())
        {
            // An empty selection makes the command unavailable.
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

    BeanSelection       selection;
    java.util.Vector    newPositions;
    java.util.Hashtable oldPositions;
    Point               startPoint;

}
