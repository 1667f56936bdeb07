/*
 * Draws an image inside a bevelled border and turns mouse presses into action events. A plain
 * button goes down on press and fires only if it is released inside its bounds; a toggle button
 * flips its up/down state and fires on the press itself. The image is loaded synchronously and the
 * component is sized to it. A null image falls back to a shared, lazily created default image,
 * over which the help text is drawn as a label.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////
//
// class ImageButton
//
public class ImageButton extends Canvas implements MouseListener
{
	////////////////////////////////////////////////////////////////////////////
	//
	// Constants 
	//
	public static String defaultImageName = "JellyBeanIconColor16.gif";
	/**
	 * Pixels added to the image's width and height when sizing, so a 16x16 image gives a 20x20
	 * button.
	 */
	public static int BORDERSIZE = 4;

	////////////////////////////////////////////////////////////////////////////
	//
	// Props
	// 
	private int  id;
	public int getId()
	{
		return id;
	}

	private String helpText;
	public String getHelpText()
	{
		return helpText;
	}

	private transient Image upImage;
	private transient Image downImage;

	private boolean isUp = true;
	private boolean isToggle = false;

	private Color downColor;

	////////////////////////////////////////////////////////////////////////////
	//
	// ctor 
	//
	public ImageButton(Image inUpImage) 
	{
		// Uses id -1 and no help text, so no floating help is attached and no label is drawn over
		// the default image.
		this(inUpImage, -1, null, null);
	}

	public ImageButton(Image inUpImage, 
					int inId, FloatingText inFloatingHelp,
					String inHelpText) 
	{
		id = inId;
		helpText = inHelpText;
		// Floating help is kept only when there is text for it to show.
		if (inHelpText != null && inFloatingHelp != null)
		{
			floatingHelp = inFloatingHelp;
		}
		setFont(font);
		if (inUpImage == null)
		{
			inUpImage = getDefaultImage();
		}
		setImage(inUpImage);

		addMouseListener(this);
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// getDefaultImage - lazy init if necessary
	// 
	public Image getDefaultImage()
	{
		if (defaultImage == null)
		{
			defaultImage = BeanFactoryUtil.createImage(getClass(), defaultImageName);
		}

		return defaultImage;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// setImage
	//
	public void setImage(Image image)
	{
		upImage = image;

		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			// Blocks until loading ends, so the width and height read below are known rather than
			// -1.
			tracker.waitForAll();
		}catch (Exception e) {
			System.out.println("ImageButton: error loading image");
		}

		setSize(image.getWidth(this) + BORDERSIZE, image.getHeight(this) + BORDERSIZE);
      
		repaint();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// ActionListener support
	//
	public void addActionListener(ActionListener listener) 
	{
		fActionListeners.addElement(listener);
	}

	public void removeActionListener(ActionListener listener) 
	{
		fActionListeners.removeElement(listener);
	}

	/**
	* Notifies all registered action listeners.
	*/
	void fireActionEvent() 
	{
		// The help text becomes the action command, so listeners can tell buttons apart by it; it
		// may be null.
		ActionEvent ae = new ActionEvent(
			this, 
			ActionEvent.ACTION_PERFORMED, 
			helpText
			);

		// Copy the list before notifying...
		Vector listeners;
		synchronized(this) {
			// Listeners are snapshotted, so one that adds or removes a listener during
			// notification does not disturb this loop.
			listeners = (Vector) fActionListeners.clone();
		}
		for(int i=0; i<listeners.size(); i++) 
		{
			ActionListener al = (ActionListener) listeners.elementAt(i);
			al.actionPerformed(ae);
		}
	}
   
	////////////////////////////////////////////////////////////////////////////
	//
	// Toggle behavior 
	//
	public void setIsToggle(boolean b)
	{
		this.isToggle = b;
	}

	public void setIsUp(boolean b)
	{
		this.isUp = b;
		repaint();
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// paint method
	//
	public void paint(Graphics g)
	{
		Dimension dim = getSize();
		int width = dim.width;
		int height = dim.height;

		int borderSize = 2;
		Color lightColor = getBackground().brighter().brighter();
		Color darkColor = getBackground().darker().darker().darker();

		Color topC = null, botC = null;
		int xOff = 0, yOff = 0;

		// The up state insets the image by the bevel width; the down state shifts it one more
		// pixel right and down so it looks pressed in.
		if (isUp())
		{
			topC = lightColor;
			botC = darkColor; 
			xOff = borderSize;
			yOff = borderSize;

			// lighten background color if toggle & down
			if (downColor != null)
			{
				// Once a down color exists, going back up sets the background to a lighter shade
				// of it.
				setBackground(downColor.brighter());
			}

		}
		else
		{
			// The first paint in the down state stores a darker copy of the current background;
			// nothing else in the class assigns downColor.
			topC = darkColor; 
			botC = lightColor;
			xOff = borderSize + 1;
			yOff = borderSize + 1;

			// assign background color - darken if not assigned
			if (downColor == null)
				downColor = getBackground().darker();

		}

		g.setColor(getBackground());
		g.fillRect(0, 0, width - 1, height - 1);
	
		// Paint image
		g.drawImage(upImage, xOff, yOff, this);

		// Upper Left sides
		g.setColor(topC);
		// Top and left edges, one line per bevel pixel, each pass one pixel further in.
		for (int i = 0; i < borderSize; ++i)
		{
			g.drawLine(i, i, width - i - 2, i);
			g.drawLine(i, i + 1, i, height - i - 1);
		}

		// Bot sides
		g.setColor(botC);
		// Bottom and right edges; swapping topC and botC between states turns the raised look into
		// a sunken one.
		for (int i = 0; i < borderSize; ++i)
		{
			g.drawLine(i + 1, height - i - 1, width - i - 1, height - i- 1);
			g.drawLine(width - i - 1, i, width - i - 1, height - i - 2);
		}

		// When toggled and down, use down image 
		if ( ! isUp() && isToggle)
		{
			// Without a down image, the background is darkened instead; the fill above has already
			// used the old color in this pass.
			if (downImage != null)
			{
				g.drawImage(downImage, 
					(width - downImage.getWidth(this) - 1) / 2,
					(height - downImage.getHeight(this) - 1) / 2, 
					this);
			}
			// Darken the background color if toggled and down!
			else
			{
				setBackground(downColor);
			}
		}

		// If we're using the default image, write the button label
		if (upImage == defaultImage && helpText != null)
		{
			 // Drawn at the bottom left inside the bevel, and only over the shared default image.
			 g.drawString(helpText, borderSize, height - borderSize);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// update
	//
	public void update(Graphics g)
	{
		paint(g);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// MouseListener
	//
	public void mouseEntered(MouseEvent e) 
	{
		if (floatingHelp == null) return;
		if (helpText != null && isVisible())
		{
			floatingHelp.show(helpText, this);
		}
	}

	public void mouseExited(MouseEvent e) 
	{
		if (floatingHelp != null) floatingHelp.bury();
	}

	public void mousePressed(MouseEvent e) 
	{      
		if (isToggle)
		{
			// For toggles, release only repaints, so all state change and firing happens here.
			isUp = ! isUp;
			fireActionEvent();
		}
		else
		{
			isUp = false;
		}
		repaint();
	}

	public void mouseClicked(MouseEvent e) 
	{
	}
	
	public void mouseReleased(MouseEvent e) 
	{
		if ( ! isToggle)
		{
			isUp = true;
			// Hit test
			e.translatePoint(getLocation().x, getLocation().y);
			// The event point is relative to this component, while getBounds is in parent
			// coordinates, so the point is shifted first; a release at (5,5) on a button at
			// (100,40) tests (105,45).
			if (getBounds().contains(e.getPoint()))
			{
				fireActionEvent();
			}
		}
		repaint();
	}
   
	public boolean isUp()
	{
		return isUp;
	}

	private static Font font = new Font("Timr", Font.PLAIN, 10);

	private Vector fActionListeners = new Vector();

	static Image defaultImage;
	private FloatingText floatingHelp;

}
