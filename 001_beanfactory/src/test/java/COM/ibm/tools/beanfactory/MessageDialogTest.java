package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** MessageDialog.main shows a message dialog over a frame; OK closes it. */
@Timeout(60)
class MessageDialogTest {
    @Test
    void mainShowsTheMessage() {
        App.edt(() -> MessageDialog.main(new String[0]));
        MessageDialog d = (MessageDialog) App.showing(MessageDialog.class);
        assertEquals("MessageDialog", d.getTitle());
        assertEquals("THIS IS A MESSAGE,OK? ", App.findIn(d, Label.class).getText());
        App.press(d.okButton);
        App.waitFor(() -> !d.isShowing());
        d.frame.dispose();
    }

    /** The place the dialog asks for centres its packed size over the frame (the window system
     *  without a window manager may move a new window to 0,0 afterwards, so the request is checked). */
    @Test
    void showingCentresTheDialogOverItsFrame() {
        Point[] asked = new Point[1];
        Frame f = new Frame();
        f.setBounds(200, 200, 400, 500);
        MessageDialog d = new MessageDialog(f, "", "THIS IS A MESSAGE,OK? ", "info.gif") {
            public void setLocation(int x, int y) {
                asked[0] = new Point(x, y);
                super.setLocation(x, y);
            }
        };
        App.edt(() -> d.setVisible(true));
        assertEquals(new Point(200 + (400 - d.getWidth()) / 2, 200 + (500 - d.getHeight()) / 2), asked[0]);
        App.edt(() -> { d.dispose(); f.dispose(); });
    }
}
