/*
 * A labelled box centred on a point, sized from the label's text width and the font height of the
 * given graphics context plus fixed margins.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class Node {
    int                 centerX, centerY;
    String              lbl;
    Object              bean;
    
    public Point getCenter() {
	return new Point(centerX, centerY);
    }
    
    public Rectangle getBounds(Graphics g) {
	FontMetrics fm = g.getFontMetrics();
	int width = fm.stringWidth(lbl) + HMARGIN;
	int height = fm.getHeight() + VMARGIN;
	
	// A 60-pixel label in a 12-pixel font gives a 70 by 16 box whose corner lies 35 left of and 8
	// above the centre.
	return new Rectangle(centerX - width/2, centerY - height/2, width, height);
    }
    
    public void paint(Graphics g) {
	FontMetrics fm= g.getFontMetrics();
	int width= fm.stringWidth(lbl) + HMARGIN;
	int height= fm.getHeight() + VMARGIN;
	
	g.fillRect(centerX - width/2, centerY - height/2, width, height);
	g.setColor(Color.lightGray);
	g.draw3DRect(centerX - width/2, centerY - height/2, width-2, height-1, true);
	g.setColor(Color.black);
	g.drawString(lbl, centerX - (width-HMARGIN)/2, centerY - (height-VMARGIN)/2 + fm.getAscent());
    }
    
    static int HMARGIN= 10;
    static int VMARGIN= 4;
}
