/*
 * Lets a property sheet show a value that its editor can paint. paint draws the value through the
 * editor; a mouse click builds the custom editor dialog the first time and shows it again on later
 * clicks, and Done disposes it.
 */
package COM.ibm.tools.beanfactory;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditor;

/**
 * Shows a paintable property value; a click opens the editor's custom editor in a dialog.
 */
class PropertyCanvas extends Canvas implements ActionListener {
    private Frame frame;
    private PropertyEditor editor;
    private transient Dialog dialog;

    PropertyCanvas(Frame frame, PropertyEditor ed) {
        this.frame = frame;
        editor = ed;
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                showCustomEditor();
            }
        });
    }

    public void paint(Graphics g) {
        // The value is painted two pixels inside the canvas, which leaves room for the one-pixel
        // frame drawn after it.
        Rectangle box = new Rectangle(2, 2, getSize().width - 4, getSize().height - 4);
        editor.paintValue(g, box);
        g.setColor(Color.black);
        g.drawRect(1, 1, getSize().width - 3, getSize().height - 3);
    }

    /** Opens (or brings back) the dialog holding the custom editor, with a Done button. */
    void showCustomEditor() {
        if (dialog == null) {
            // The dialog is non-modal and titled with the editor's class name; a new frame becomes
            // its owner when none was given.
            dialog = new Dialog(frame != null ? frame : new Frame(), editor.getClass().getName(), false);
            new WindowCloser(dialog);
            Component custom = editor.getCustomEditor();
            dialog.setLayout(new BorderLayout());
            dialog.add(custom, BorderLayout.CENTER);
            Panel p = new Panel(new FlowLayout());
            Button done = new Button("Done");
            done.addActionListener(this);
            p.add(done);
            dialog.add(p, BorderLayout.SOUTH);
            dialog.pack();
            if (frame != null)
                dialog.setLocation(frame.getLocation().x + 100, frame.getLocation().y + 100);
        }
        dialog.setVisible(true);
    }

    /** Done closes the dialog. */
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
