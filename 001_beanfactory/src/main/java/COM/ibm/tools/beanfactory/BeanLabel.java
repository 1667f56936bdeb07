/*
 * Draws one line of text in bold blue on a yellow background with HMARGIN and VMARGIN padding, and
 * reports a preferred size that fits the text.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A Simple Label Component.
 */

class BeanLabel extends Component {

/**
 * Horizontal margin to either side of label text.
 */

    static final int HMARGIN = 10;

/**
 * Vertical margin above and below label text.
 */

    static final int VMARGIN = 4;


    public BeanLabel(String s) {
		this.lbl = s;
        setFont(font);
        setForeground(Color.blue);
        setBackground(Color.yellow);
    }


    public void        setText(String s) {
    	this.lbl = s;
    	this.repaint();
    }


    public String      getText() {
        return this.lbl;
    }

    /**
     * The width is the text width plus 2*10, and the height is the font height plus 4+4. Before
     * the component has a Graphics, it falls back to the superclass size.
     */
    public Dimension getPreferredSize( ) {
	Graphics  g = this.getGraphics();
	if (g == null) {
		return super.getPreferredSize();
	    }
	    g.setFont(this.getFont());
	    FontMetrics fm = g.getFontMetrics();
	    int width = fm.stringWidth(getText()) + 2 * HMARGIN;
	    int height =
	        fm.getHeight() + VMARGIN + VMARGIN;
	    g.dispose();
	    return new Dimension(width, height);
	}

    /**
     * Skips the default clear, since paint fills the whole background itself.
     */
    public synchronized void    update(Graphics g) {
         paint(g);
         }

    public void paint(Graphics g) {
        super.paint(g);

        FontMetrics fm = g.getFontMetrics();

        g.setColor( getBackground());
        g.fillRect( 0, 0, getSize().width, getSize().height);
        g.setColor( getForeground());
        g.setFont( getFont());
        // The baseline sits at VMARGIN plus the ascent, so the top of the text is VMARGIN below
        // the top edge.
        g.drawString(lbl, HMARGIN, VMARGIN + fm.getAscent());
    }


	String lbl;
        private static Font font = new Font("TimesRoman", Font.BOLD, 14);
}
