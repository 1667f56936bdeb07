package COM.ibm.tools.beanfactory;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * This is a floating-text label for tips.  Instantiate this once, then call
 * show( tip, "near-by-component").  It will pop up near the
 * component you tell it to.  Call bury() to take it down again.
 * It stays around so you dont have to keep creating and destroying things.
 */
public class FloatingText extends Canvas {

    /**
     * The text field's initializer runs before this body, so the initial width fits "?unknown?"
     * plus a border on each side.
     */
    public FloatingText() {
        setBackground(Color.yellow);
        Font f = new Font("Timr", Font.PLAIN, 10);
        metrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
        setFont(f);
        int height = metrics.getHeight() + (borderWidth * 2);
        int len = metrics.stringWidth(text);
        setSize(len + (borderWidth * 2), height);
        setVisible(false);
    }

    public void paint(Graphics g) {
        if (active) {
	    g.setColor(Color.black);
	    g.drawRect(0, 0, getSize().width-1, getSize().height-1);
            if (text != null)
                g.drawString(text, borderWidth, getSize().height - (borderWidth * 2));
        }
    }

    /**
     * this shows the tip near the given Component
     */
    public void show(String tip, Component c) {
        Point ptLocal = BeanFactoryUtil.getLocalCoordinates(c, getParent());
        if (ptLocal == null)
            return;
        if (tip == null)
            return;
        if (active)
            setVisible(false);
        text = tip;
        int len = metrics.stringWidth(text);
        int mylen = len + (borderWidth * 2);
        // Centred under c, e.g. c 100 wide and tip 60 wide gives dx = 20. It is clamped to
        // borderWidth so it cannot start left of the parent.
        int dx = (c.getSize().width - mylen) / 2;
        int dy = c.getSize().height + (borderWidth * 2);
        dx += ptLocal.x;
        dy += ptLocal.y;
        int x = Math.max( dx, borderWidth );
        // The height set in the constructor is kept, since the font never changes.
        setBounds( x, dy, mylen, getSize().height );
        setVisible(true);
        repaint(300, x, dy, mylen, getSize().height);

        // Each show needs one matching bury. The tip hides only when the count returns to zero.
        numactive++;
        active = true;
    }
    /**
     * call bury when you are done with this text.
     * this keeps count of the times that its called
     * and if everybody who called bury is done,
     * then it gets hidden
     */
    public void bury() {
      numactive--;
      if (numactive == 0) {
	active = false;  // hide matches show
	text = "";
	setVisible(false);
      }
    }
    private int numactive;
    private boolean active = false;
    private String text = new String("?unknown?");
    private FontMetrics metrics;
    private static int borderWidth = 2;
}
