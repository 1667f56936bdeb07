package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.Command;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * BeanAlignCommand changes the location of selected beans
 * such that one of their feature, such as top edge or vertical center,
 * are aligned.
 *
 */
public class BeanAlignCommand extends Command
{

   /** Align the left edge with the left edge of the first bean in the selection. */
   public static final int HALIGN_LEFT   = 0;
   /** Align the right edge with the right edge of the first bean in the selection. */
   public static final int HALIGN_RIGHT  = 1;
   /** Center the beans vertically on the first bean in the selection. */
   public static final int HALIGN_CENTER = 2;
   /** Align the top edge with the top edge of the first bean in the selection. */
   public static final int VALIGN_TOP    = 3;
   /** Align the bottom edge with the bottom edge of the first bean in the selection. */
   public static final int VALIGN_BOTTOM = 4;
   /** Center the beans horizontally on the first bean in the selection. */
   public static final int VALIGN_CENTER = 5;
   /** Make all beans the same width as the first bean in the selection. */
   public static final int MATCHW        = 6;
   /** Make all the beans the same height as the first bean in the selection. */
   public static final int MATCHH        = 7;
   /** Make the all the beans the same width and height as the first bean. */
   public static final int MATCHWH       = 8;
	/** Evenly spaces the beans horizontally */
	public static final int HSPACE 		= 9;
	/** Evenly spaces the beans vertically */
	public static final int VSPACE 		= 10;

   BeanSelection   selection;
   Hashtable    oldPositions;
   int          aligntype;
   Wrapper      anchor;

   /** 
    * Create an alignment command.
    * See the static constants of this class for allowed alignment types.
    */
   BeanAlignCommand(BeanSelection selection, int aligntype)
   {
      super(getTypeName(aligntype));

      this.selection = selection;
      this.aligntype = aligntype;

      oldPositions = null;
   }

   public BeanSelection getBeanSelection() {
	return selection;
   }
   
   protected void handleDo()
   {
      // An empty selection leaves oldPositions null, so redo and undo then do nothing.
      if (!selection.isEmpty())
      {
         oldPositions = new Hashtable(selection.getNumBeansSelected());

         /** Save the old positions and set the anchor element.  The anchor
             element is the first selected bean and remains fixed. */

         anchor = (Wrapper)selection.firstElement();

         Enumeration e = selection.elements();

         while (e.hasMoreElements())
         {
            Wrapper elem = (Wrapper)e.nextElement();

            /* Save the old position. */
            oldPositions.put(elem, elem.getBounds());
         }
      }

      handleRedo();
   }
   
   protected void handleUndo()
   {
      if (oldPositions != null)
      {

         /** Spin through the collection and reset the old sizes. */

         Enumeration e = oldPositions.keys();
         while (e.hasMoreElements())
         {
            Wrapper elem = (Wrapper)e.nextElement();
            elem.setBounds((Rectangle)oldPositions.get(elem));
         }
      }
   }
   
   protected void handleRedo()
   {
   	  if (oldPositions == null || selection.getNumBeansSelected() < 1)
   	  	  return;

      // Spacing works from the current selection, while alignment walks only the beans recorded in
      // handleDo.
      if(aligntype == VSPACE || aligntype == HSPACE)
	  {
		spaceTheSelection();
	  }
	  else
	  {
      	/** Spin through the collection and apply the new bounds. */
      	
      	Enumeration e = oldPositions.keys();
      	while (e.hasMoreElements())
         	setNewBounds((Wrapper)e.nextElement());
  	  }
   }

   private int getSpacing(Point p1, Point p2)
   {
	if(aligntype == VSPACE)
	{
		return Math.abs(p1.y - p2.y);
	}
	return Math.abs(p1.x - p2.x);
   }

   void spaceTheSelection()
   {
		int beanCount = selection.getNumBeansSelected();

		// spacing needs at least two beans
		if(beanCount < 2)
		{
			return;
		}

		Wrapper[] wrappers = new Wrapper[beanCount];
		
		boolean vertical = (aligntype == VSPACE);

		for(int i = 0; i < beanCount; i++)
		{
			wrappers[i] = (Wrapper)selection.getElement(i);
		}

		//sort the wrappers by position along the spacing axis
		for(int j = beanCount - 1; j >= 0; j--)
		{
			boolean isOrdered = true;
			//bubble sort pass
			for(int k = 0; k < j; k++)
			{
				Wrapper max = wrappers[k];
				Wrapper candidate = wrappers[k + 1];
				int maxpos = vertical ? max.getLocation().y :  max.getLocation().x;
				int candidatepos = vertical ? candidate.getLocation().y
												: candidate.getLocation().x;
								
				if(maxpos > candidatepos)
				{
					Wrapper temp = max;
					wrappers[k] = wrappers[k + 1];
					wrappers[k + 1] = temp;
					isOrdered = false;
				}
			}
			//quit if this thing is now ordered			
			if(isOrdered)
			{
				break;
			}
		}
						
		//find the smallest spacing between any of the pairs of wrappers
		
		int smallestSpacing = getSpacing(wrappers[0].getLocation(), wrappers[1].getLocation());

		for (int i = 0; i < beanCount -1; i++)
		{
			Wrapper w1 = wrappers[i];
			Wrapper w2 = wrappers[i + 1];
			
			Rectangle bounds = w1.getBounds();
			int spacing = 0;
			// The gap runs from w1's far corner to w2's origin and is absolute, so overlapping
			// beans still give a positive gap.
			spacing = getSpacing(new Point(bounds.x + bounds.width, 
				bounds.y + bounds.height),
				w2.getLocation());

			
			if(spacing < smallestSpacing)
			{
				smallestSpacing = spacing;
			}
		}
		//distribute the wrappers according to the smallest amount of spacing
		//found between them

		int anchorIndex = 0;
		
		// If the anchor is not found, index 0 is used.
		for(int i=0; i<beanCount; i++)
		{
			if(wrappers[i] == anchor)
			{
				anchorIndex = i;
				break;
			}
		}
		
		Point location = anchor.getLocation();
		
		// Walks back from the anchor, putting each earlier bean's far edge smallestSpacing before
		// the next bean's origin. Its other coordinate is kept.
		for(int i=anchorIndex; i>0; i--)
		{
			Wrapper w1 = wrappers[i - 1];
			Rectangle bounds1 = w1.getBounds();
			
			Point pt = null;
			
			if(vertical)
			{
				pt = new Point(bounds1.x, location.y -
					smallestSpacing - bounds1.height);
			}
			else
			{
				pt = new Point(location.x -
					smallestSpacing - bounds1.width, bounds1.y);
			}
			w1.setLocation(pt);

			location = pt;
		}

		location = anchor.getLocation();
		
		// Walks forward from the anchor. w1's bounds are read after the previous step has moved
		// it, so the gaps build on one another.
		for(int i=anchorIndex; i<beanCount - 1; i++)
		{
			Wrapper w1 = wrappers[i];
			Wrapper w2 = wrappers[i + 1];

			Rectangle bounds1 = w1.getBounds();
			Rectangle bounds2 = w2.getBounds();
			
			Point pt = null;

			if(vertical)
			{
				pt = new Point(bounds2.x, location.y +
					smallestSpacing + bounds1.height);
			}
			else
			{
				pt = new Point(bounds1.x + 
					smallestSpacing + bounds1.width, bounds2.y);
			}

			w2.setLocation(pt);

			location = pt;
		}
   }
   

   private void setNewBounds(Wrapper              elem)
   {
      /** Get the bounds of the element to change. */
      Rectangle bounds = elem.getBounds();
      
      /** Get the bounds of the anchor element. */
      Rectangle abounds = anchor.getBounds();
      /** Set the horizontal or vertical feature as appropriate.  The
          dimensions or position of the other feature remain the same. */
      switch (aligntype) {
      case HALIGN_LEFT:
         bounds.x = abounds.x;
         break;
      case HALIGN_RIGHT:
         bounds.x = abounds.x + abounds.width - bounds.width;
         break;
      case HALIGN_CENTER:
         // Integer halving rounds toward zero: anchor height 30 and bean height 11 give an offset
         // of 9.
         bounds.y = abounds.y + (abounds.height - bounds.height)/2;
         break;
      case VALIGN_TOP:
         bounds.y = abounds.y;
         break;
      case VALIGN_BOTTOM:
         bounds.y = abounds.y + abounds.height - bounds.height;
         break;
      case VALIGN_CENTER:
         bounds.x = abounds.x + (abounds.width - bounds.width)/2;
         break;
      case MATCHW:
         bounds.width = abounds.width;
         break;
      case MATCHH:
         bounds.height = abounds.height;
         break;
      case MATCHWH:
         bounds.width = abounds.width;
         bounds.height = abounds.height;
         break;
	// Unknown types leave the bounds unchanged.
	default:
		break;
      }
      /** Set the new bounds. */
      elem.setBounds(bounds);
   }

   protected static String getTypeName(int aligntype)
   {
      String ret = null;
      switch (aligntype) {
      case HALIGN_LEFT: ret = "Align Left"; break;
      case HALIGN_RIGHT: ret = "Align Right"; break;
      case HALIGN_CENTER: ret = "Align Center"; break;
      case VALIGN_TOP: ret = "Align Top"; break;
      case VALIGN_BOTTOM: ret = "Align Bottom"; break;
      // Both centering types share one name.
      case VALIGN_CENTER: ret = "Align Center"; break;
      case MATCHW: ret = "Match Width"; break;
      case MATCHH: ret = "Match Height"; break;
      case MATCHWH: ret = "Match Width,Height"; break;
      case HSPACE: ret = "Space Horizontally"; break;
      case VSPACE: ret = "Space Vertically"; break;
      // Unknown types fall back to a generic name.
      default: ret = "Align"; break;
      }
      return ret;
   }

   public boolean handleCanDo() {
      return selection.isEmpty() ? false : true;
   }
}
