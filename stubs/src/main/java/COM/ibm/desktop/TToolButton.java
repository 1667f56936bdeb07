// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// a tool bar button showing an image (images/<gif> next to the given class), with a label (its
// action command), a help text (shown in the status bar on hover by the GUI handler) and a down
// state that its owner sets (setButtonDown; the toggle flag of the constructor is not needed).
package COM.ibm.desktop;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

public class TToolButton extends Canvas {
    private Image image;
    private String label;
    private String helpText;
    private boolean down;
    private boolean pressed;
    private transient ActionListener actionListener;

    public TToolButton(Class c, String gif, String label, String help) {
        this(c, gif, label, help, false);
    }

    public TToolButton(Class c, String gif, String label, String help, boolean toggle) {
        this.label = label;
        this.helpText = help;
        URL url = c.getResource("images/" + gif);
        if (url != null) {
            image = Toolkit.getDefaultToolkit().getImage(url);
            MediaTracker mt = new MediaTracker(this);
            mt.addImage(image, 0);
            try {
                mt.waitForAll(2000);
            } catch (InterruptedException e) {
            }
        } else {
            System.err.println("Can't find images/" + gif);
        }
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    pressed = true;
                    repaint();
                }
            }

            public void mouseReleased(MouseEvent e) {
                boolean wasPressed = pressed;
                pressed = false;
                repaint();
                if (wasPressed && isEnabled() && contains(e.getX(), e.getY()))
                    fireAction();
            }
        });
    }

    public String getHelpText() {
        return helpText;
    }

    public void setButtonDown(boolean state) {
        down = state;
        repaint();
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        repaint();
    }

    public synchronized void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    protected void fireAction() {
        ActionListener l = actionListener;
        if (l != null)
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label));
    }

    public Dimension getPreferredSize() {
        int w = image != null ? image.getWidth(null) : -1;
        int h = image != null ? image.getHeight(null) : -1;
        return new Dimension(Math.max(w, 16) + 8, Math.max(h, 16) + 8);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        boolean sunken = down || pressed;
        g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
        g.fill3DRect(0, 0, d.width, d.height, !sunken);
        if (image != null)
            g.drawImage(image, 4 + (sunken ? 1 : 0), 4 + (sunken ? 1 : 0), this);
        if (!isEnabled()) {
            g.setColor(new Color(192, 192, 192, 160));
            g.fillRect(1, 1, d.width - 2, d.height - 2);
        }
    }
}
