/*
 * Shows a message as a column of labels, one per newline-separated line, with an optional image
 * painted at the top left. The constructor loads the image and waits for it before setting the
 * message, because setMessage uses the image width to indent the text past it.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;

// multi-line message panel with optional picture
class MessagePanel extends Panel {
	Image theImage;
	String message;
	private static boolean debug = false;
	
	public MessagePanel(String theMessage, String imageFile) {
        if (imageFile != null) {
            theImage = BeanFactoryUtil.createImage (getClass (), imageFile);
            MediaTracker mt= new MediaTracker(this);
            mt.addImage(theImage, 0);
            try {
                mt.waitForAll();
            } catch (Exception e) {
                System.err.println("Messagedialog: error loading image");
            }
        }
        setMessage(theMessage);
    }

    public void setMessage(String theMessage) {
        // Compares references, so only the very same string object is skipped; any other string
        // rebuilds all labels.
        if (message != theMessage) {
            GridBagLayout lm = new GridBagLayout();
            GridBagConstraints c= new GridBagConstraints();
            // A 32-pixel-wide image gives a 42-pixel left inset; with no image the inset is 10.
            int    offset = (theImage == null)? 10: 10 + theImage.getWidth(this);
            
            c.gridwidth= GridBagConstraints.REMAINDER;
            c.anchor= GridBagConstraints.NORTHWEST;
            c.insets= new Insets(0, offset, 0, 0);

            removeAll();
            setLayout(lm);
            message= theMessage;
            // Consumes message line by line, so the field ends empty; "a\n\nb" gives labels a,
            // empty and b, and a trailing newline adds no label.
            while (message.length() > 0) {
                String line;
                int i = message.indexOf('\n');
                if (i >= 0) {
                    line= message.substring(0,i);
                    message= message.substring(i+1);
                } else {
                    line= message;
                    message= "";
                }
                Label l = new Label(line);
                lm.setConstraints(l, c);
                add(l);
            }
        }
    }
    public void paint(Graphics g) {
        if (theImage != null) {
            g.drawImage(theImage, 5, 5, this);
        }
    }
private static void debug (String s) {
    if (debug)
	System.err.println ("MessageDialog:: " + s);
}
}
