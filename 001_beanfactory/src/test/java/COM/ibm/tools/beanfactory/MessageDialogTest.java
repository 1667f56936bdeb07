package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Label;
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
}
