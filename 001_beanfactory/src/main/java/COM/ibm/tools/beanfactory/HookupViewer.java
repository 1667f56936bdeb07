package COM.ibm.tools.beanfactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////
//
// class HookupViewer
//
public class HookupViewer extends Frame implements MouseListener, MouseMotionListener 
{

	/**
	 * The canvas supplies each bean's wrapper, which gives the node its starting position and
	 * label.
	 */
	BeanFactoryCanvas canvas;
	// List of Node
	Vector nodes = new Vector();
	/**
	 * Stays null until setHookups is called; while null, paint draws only the frame background.
	 */
	Vector hookups;


	/**
	 * The node being dragged, or null when no drag is in progress.
	 */
	Node pick;

	// Double buffer for flicker-free animation
	Image offscreen;
	Dimension offscreensize;
	Graphics offgraphics;


	////////////////////////////////////////////////////////////////////////////
	//
	// ctor
	//
	public HookupViewer(BeanFactoryCanvas inCanvas)
	{
		super("Bean Connection Graph");
		canvas = inCanvas;
		setBackground(Color.lightGray);
		
		new WindowCloser(this);
      
		setSize(400, 400);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// setHookups
	//
	public void setHookups(Vector inHookups)
	{
		debug("setHookups: " + inHookups);
		hookups = inHookups;
		// Clearing the nodes throws away any positions the user dragged; nodes are rebuilt from
		// the canvas on the next paint.
		nodes.removeAllElements();
		repaint();
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// findNode
	//
	Node findNode(Object bean)
	{
		for (int i = 0; i < nodes.size(); ++i)
		{
			Node n = (Node) nodes.elementAt(i);
			// Beans are matched with equals, while HookupWrapper compares its beans by identity.
			if (n.bean.equals(bean))
			{
				return n;
			}
		}

		// A miss creates the node, so the node list grows during paint. The result is null when
		// the canvas has no wrapper for the bean.
		return addNode(bean);
	}
      
	////////////////////////////////////////////////////////////////////////////
	//
	// addNode
	//
	Node addNode(Object bean)
	{
		Wrapper w = canvas.getWrapperForBean(bean);
		if (w == null) return null;
      
		// Where to put the node? Center of bounds of beancanvas wrapper
		Node n = new Node();
		Rectangle b = w.getBounds();
		n.centerX = b.x + b.width / 2;
		n.centerY = b.y + b.height / 2;
		n.bean = bean;
		n.lbl = w.getBeanName();
		nodes.addElement(n);
		return n;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Look 
	//
	final Color hookupColor  = Color.black;
	final Color hookupArrowColor1 = Color.red;
	final Color hookupArrowColor2 = Color.blue;

	final Color nodeColor   = Color.yellow;
	final Color selectColor = Color.pink;

	////////////////////////////////////////////////////////////////////////////
	//
	// update
	//
	public synchronized void update(Graphics g)
	{
		// Calls paint directly without clearing first, because the offscreen image covers the
		// whole area and an extra clear would flicker.
		paint(g);
	}
      
	////////////////////////////////////////////////////////////////////////////
	//
	// paint
	//
	public void paint(Graphics g)
	{
		super.paint(g);
		if (hookups == null)
		{
			return;
		}

		Dimension outerSize = getSize();

		// Create off screen buffers

		if ((offscreen == null) || 
			outerSize.width != offscreensize.width ||
			outerSize.height != offscreensize.height)
		{
			// The buffer is rebuilt only when the frame size changes, and it is sized to the whole
			// frame, insets included.
			offscreen = createImage(outerSize.width, outerSize.height);
			offscreensize = outerSize;
			offgraphics = offscreen.getGraphics();
			// Use same font as parent
			offgraphics.setFont(getFont());
		}

		// clear previous gfx
		offgraphics.setColor(getBackground());
		offgraphics.fillRect(0, 0, outerSize.width, outerSize.height); 
   
		FontMetrics fm = offgraphics.getFontMetrics();

		// Collects the hookups drawn so far, to spot opposite-direction pairs.
		Vector doneHookups = new Vector();

		// Hookup lines
		for (int i = 0; i < hookups.size(); ++i)
		{
			HookupWrapper hw = (HookupWrapper) hookups.elementAt(i);
			Node fromNode = findNode(hw.source);
			Node toNode =   findNode(hw.target);
			
			if ((fromNode == null) || (toNode == null))
			{
				continue;
			}

			// If source->target && target->source, split
			// True when the opposite hookup comes earlier in the list (HookupWrapper equality is
			// by source and target). Only the later hookup of a pair gets the second head color
			// and left-side labels.
			boolean isDoubleArrow = doneHookups.contains(new HookupWrapper(hw.type, hw.target, hw.source, ""));
			doneHookups.addElement(hw);

			// Use an arrow, set toEdgePoint = start, arrowhead pointing at end
			Arrow a = new Arrow(
				fromNode.getCenter(),
				BeanFactoryUtil.edgeIntersection(fromNode.getCenter(), toNode.getBounds(offgraphics)),
				10, 6);

			// The arrow runs from the source center to where that line meets the target's bounds,
			// so the head is not hidden under the target node.
			Point arrowBase = a.getArrowBase();
			Point leftHead = a.getLeftBarb();
			Point rightHead = a.getRightBarb();
			Point head = a.getArrowTip();
			int px[] = { leftHead.x, head.x, rightHead.x};
			int py[] = { leftHead.y, head.y, rightHead.y};

			// Draw the line
			offgraphics.setColor(hookupColor);
			offgraphics.drawLine(arrowBase.x, arrowBase.y, head.x, head.y);
			// Draw the head
			offgraphics.setColor(isDoubleArrow ? hookupArrowColor2 : hookupArrowColor1);
			offgraphics.fillPolygon(px, py, 3);

			// Draw labels starting at the midpoint between source and target
			int x = fromNode.centerX + (((toNode.centerX - fromNode.centerX)) / 2);
			int y = fromNode.centerY + (((toNode.centerY - fromNode.centerY)) / 2);
			for (int l = 0; l < hw.labels.size(); ++l)
			{
				String label = (String) hw.labels.elementAt(l);
				
				// The two directions share a midpoint, so one side's labels end 3 px left of it
				// and the other's start 3 px right, keeping them from overlapping.
				if (isDoubleArrow)
				{
					offgraphics.drawString(label, x - fm.stringWidth(label) - 3, y);
				}
				else
				{
					offgraphics.drawString(label, x + 3, y);
				}
				// Each further label goes one text line lower.
				y += fm.getHeight();
			}
		}
	
		// Draw nodes
		for (int i = 0; i < nodes.size(); ++i)
		{
			// Nodes are drawn after all lines, so they sit on top of the line ends.
			Node n =(Node) nodes.elementAt(i);
			offgraphics.setColor(n == pick ? selectColor : nodeColor);
			n.paint(offgraphics);
		}

		// paint to the real graphics area
		Insets ins = getInsets();
		// Drawn at the inset offset; the mouse handlers subtract the same insets, so hit tests use
		// buffer coordinates.
		g.drawImage(offscreen, ins.left, ins.top, null);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// MouseListener
	//
	public void mouseEntered(MouseEvent e) 
	{
	}

	public void mouseExited(MouseEvent e) 
	{
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Hit a node to grab it
	//
	public void mousePressed(MouseEvent ev)
	{
		Insets ins = getInsets();
		int x = ev.getX() - ins.left;
		int y = ev.getY() - ins.top;

		// The check is against the full frame size, applied after the insets are removed.
		Rectangle bounds = new Rectangle(getSize());
		if ( ! bounds.contains(x, y))
		{
			return;
		}    

		for (int i = 0; i < nodes.size(); ++i)
		{
			Node n = (Node) nodes.elementAt(i);
			// Node bounds depend on offgraphics, which is null until paint has run with hookups
			// set.
			Rectangle nb = n.getBounds(offgraphics);
			debug("node bounds is: " + nb);

			if (nb.contains(x, y))
			{
				// The first node in list order whose bounds contain the point wins.
				pick = n;
				break;
			}
		}
		if (pick != null)
		{
			// The grabbed node jumps so that its center sits under the cursor.
			pick.centerX = x;
			pick.centerY = y;
		}

		repaint();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Drag moves the grabbed node, if any
	//
	public void mouseDragged(MouseEvent ev) 
	{
		Insets ins = getInsets();
		int x = ev.getX() - ins.left;
		int y = ev.getY() - ins.top;

		if (pick == null) return;
		pick.centerX = x;
		pick.centerY = y;

		repaint();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//
	public void mouseMoved(MouseEvent ev) 
	{
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//
	public void mouseClicked(MouseEvent ev) 
	{
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Release ungrabs the node, if any
	//
	public void mouseReleased(MouseEvent ev) 
	{
		Insets ins = getInsets();
		int x = ev.getX() - ins.left;
		int y = ev.getY() - ins.top;

		if (pick == null) return;
		pick.centerX = x;
		pick.centerY = y;
		// The node stays where the mouse was released, and the grab ends.
		pick = null;

		repaint();
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// debug
	//
	private static boolean debug = false;
	private static void debug(String s)
	{
		if (debug) System.err.println("HookupViewer:: " + s);
	}

}
