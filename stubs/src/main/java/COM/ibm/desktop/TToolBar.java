// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the tool bar: a row of tool buttons and separators.
package COM.ibm.desktop;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Panel;

public class TToolBar extends Panel {
    public TToolBar() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
    }

    public void addSeparator() {
        add(new Canvas() {
            public Dimension getPreferredSize() {
                return new Dimension(6, 24);
            }

            public void paint(Graphics g) {
                g.setColor(Color.gray);
                g.drawLine(2, 0, 2, getSize().height);
                g.setColor(Color.white);
                g.drawLine(3, 0, 3, getSize().height);
            }
        });
    }
}
