package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Label;
import java.awt.Rectangle;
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
        // centred over the frame (the window system may report the place a moment after the showing)
        Rectangle f = d.frame.getBounds();
        App.waitFor(() -> Math.abs(d.getBounds().getCenterX() - f.getCenterX()) <= 1
                          && Math.abs(d.getBounds().getCenterY() - f.getCenterY()) <= 1);
        App.press(d.okButton);
        App.waitFor(() -> !d.isShowing());
        d.frame.dispose();
    }
}
