// Stand-in for the outside widget library's bordered panel (package COM.taligent.widget), which is
// not available: a Panel with flow layout and an etched border, optionally titled.
package COM.taligent.widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

public class BorderPanel extends Panel {
    private int style;
    private String title;

    public BorderPanel(int style) {
        this.style = style;
        setLayout(new FlowLayout());
    }

    public BorderPanel(String title) {
        this(2);
        this.title = title;
    }

    public Insets getInsets() {
        int top = style + 2;
        if (title != null)
            top = Math.max(top, getFontMetrics(getFont() != null ? getFont() : new java.awt.Font("Dialog", 0, 12)).getHeight() + 2);
        return new Insets(top, style + 2, style + 2, style + 2);
    }

    public void paint(Graphics g) {
        super.paint(g);
        Dimension d = getSize();
        int y = 1;
        if (title != null) {
            FontMetrics fm = g.getFontMetrics();
            y = fm.getAscent() / 2 + 1;
        }
        g.setColor(Color.gray);
        g.drawRect(1, y, d.width - 3, d.height - y - 2);
        g.setColor(Color.white);
        g.drawRect(2, y + 1, d.width - 3, d.height - y - 2);
        if (title != null) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
            g.fillRect(8, 0, fm.stringWidth(title) + 4, fm.getHeight());
            g.setColor(getForeground() != null ? getForeground() : Color.black);
            g.drawString(title, 10, fm.getAscent());
        }
    }
}
