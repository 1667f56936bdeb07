// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the status bar: setStatus shows a message, unsetStatus goes back to the one before it.
package COM.ibm.desktop;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;

public class TStatusBar extends Panel {
    private Label label = new Label(" ");
    private String previous = "";

    public TStatusBar() {
        setLayout(new BorderLayout());
        add(label, BorderLayout.CENTER);
    }

    public void setStatus(String message) {
        previous = label.getText();
        label.setText(message);
    }

    public void unsetStatus() {
        label.setText(previous);
        previous = "";
    }

    public void clearStatus() {
        previous = "";
        label.setText("");
    }
}
