/*
 * Shows how far a long task has got: callers set the message, call add as steps finish and call
 * reset to start again, and each change repaints the bar canvas.
 */
package COM.ibm.tools.beanfactory;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Toolkit;

/**
 * A non-modal dialog with a message and a progress bar from 0 to 100, drawn as one block or in
 * stripes.
 */
class ProgressBarDialog extends Dialog {
    static final int BLOCK = 0;
    static final int STRIPED = 1;

    private Label message;
    private int percent;
    private int style;
    private Canvas bar = new Canvas() {
        public void paint(Graphics g) {
            Dimension d = getSize();
            // The number of pixels to fill inside the 1-pixel frame: on a bar 202 pixels wide at
            // 50 percent, w is 100.
            int w = (d.width - 2) * percent / 100;
            g.setColor(Color.white);
            g.fillRect(0, 0, d.width, d.height);
            g.setColor(Color.blue);
            if (style == STRIPED) {
                // Stripes are 5 pixels wide and start every 8 pixels; the last one is cut short at
                // w.
                for (int x = 0; x < w; x += 8)
                    g.fillRect(1 + x, 1, Math.min(5, w - x), d.height - 2);
            } else {
                g.fillRect(1, 1, w, d.height - 2);
            }
            g.setColor(Color.black);
            g.drawRect(0, 0, d.width - 1, d.height - 1);
        }
    };

    ProgressBarDialog(Frame parent, int width, int height, String title, String msg, int style) {
        super(parent, title, false);
        this.style = style;
        setLayout(new BorderLayout(5, 5));
        message = new Label(msg);
        add(message, BorderLayout.NORTH);
        add(bar, BorderLayout.CENTER);
        setSize(width, height);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog on the screen, not on its parent.
        setLocation((screen.width - width) / 2, (screen.height - height) / 2);
    }

    public void setMessage(String msg) {
        message.setText(msg);
    }

    public void reset() {
        percent = 0;
        bar.repaint();
    }

    /** Advances the bar by n percent, up to 100. */
    public void add(int n) {
        // Clamped so that repeated calls never draw past the frame: at 95, add(10) gives 100.
        percent = Math.min(100, percent + n);
        bar.repaint();
    }
}
