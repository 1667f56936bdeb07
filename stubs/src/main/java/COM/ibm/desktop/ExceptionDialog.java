// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// a dialog that shows a message and an exception, and shows itself.
package COM.ibm.desktop;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

public class ExceptionDialog extends Dialog {
    public ExceptionDialog(Frame parent, String message, Exception e) {
        super(parent != null ? parent : new Frame(), "Error", false);
        System.err.println(message + ": " + e);
        setLayout(new BorderLayout());
        TextArea text = new TextArea(message + "\n" + e, 6, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
        text.setEditable(false);
        add(text, BorderLayout.CENTER);
        Panel p = new Panel(new FlowLayout(FlowLayout.CENTER));
        Button ok = new Button(ResourceBundle.getBundle("COM.ibm.desktop.Resources").getString("OK"));
        ok.addActionListener(ev -> dispose());
        p.add(ok);
        add(p, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                dispose();
            }
        });
        pack();
        setVisible(true);
    }
}
