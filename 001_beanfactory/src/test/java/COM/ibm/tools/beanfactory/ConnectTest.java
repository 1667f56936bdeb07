/*
 * Exercises the two kinds of hookup: event connections made in the EventTargetDialog and property
 * bindings made in the BindPropertyDialog. They are made through the dialogs, through the Visual
 * Connect handles on the canvas, and by direct calls to BeanFactory. Each test inserts beans with
 * App.insert. It then checks hookup counts, listeners on the live beans, undo and redo, and the
 * choices the dialogs offer. Canvas arrows and the connection graph are checked by painting into
 * images and counting pixels of one colour. The helpers pick, ctrl and connectDrag feed in the
 * events a user's actions would produce.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Connect Events, Bind Properties, the connection graph and the canvas arrows. */
@Timeout(90)
class ConnectTest {
    @BeforeEach
    void setUp() {
        App.reset();
        App.edt(() -> App.model().clearContents());        // deleted beans leave their hookups
    }

    /** Picks an item of a dialog's choice as a user does. */
    static void pick(Choice c, String item) {
        // Choice.select changes the shown item without firing item listeners, so the ItemEvent is
        // dispatched by hand for the dialog to react as to a user's pick.
        App.edt(() -> {
            c.select(item);
            c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        });
    }

    /** Types Ctrl and the key on the canvas, as for a menu shortcut. */
    static void ctrl(int key) {
        BeanFactoryCanvas c = App.canvas();
        // Only KEY_PRESSED is sent, with CTRL_DOWN_MASK; the tests use VK_P to open the Bind
        // Properties dialog and VK_E to open the event dialog.
        App.edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                                   InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
    }

    /** In Visual Connect mode, drags from handle (x,y) of the selected wrapper a onto wrapper b. */
    static void connectDrag(Wrapper a, int x, int y, Wrapper b) {
        Frame frame = App.start().getComponentFrame();
        // The hover is repeated until the frame shows the hand cursor over the given handle, and
        // only then does the drag start.
        App.waitFor(() -> {
            App.mouse(a, MouseEvent.MOUSE_MOVED, x, y, 0);
            return frame.getCursor().getType() == Cursor.HAND_CURSOR;
        });
        // The drop point is b's centre in a's coordinates: with a at (20,20) and b at (250,20)
        // sized 120 by 40, it is (250-20+60, 20-20+20) = (290,20).
        App.drag(a, x, y, b.getX() - a.getX() + b.getWidth() / 2, b.getY() - a.getY() + b.getHeight() / 2);
    }

    @Test
    void connectEventsCallsTheTargetMethodAndUndoes() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(250, 20, 120, 40));
        Button button = (Button) a.getContents();
        TextField field = (TextField) b.getContents();
        // This text is what selectAll must select once the connection fires in Run mode.
        field.setText("hello");
        App.menu("Visual Connect");
        App.click(a, 50, 2);                                // selects it
        connectDrag(a, 2, 10, b);                           // handle 0: an event handle
        // The dialog opens with source and target already set to the drag's two beans.
        EventTargetDialog d = (EventTargetDialog) App.showing(EventTargetDialog.class);
        assertEquals("Button", d.sourceChoice.getSelectedItem());
        assertEquals("TextField", d.targetChoice.getSelectedItem());
        pick(d.sourceEventSetChoice, "action");
        pick(d.targetMethodChoice, "selectAll");
        assertEquals("Button sends actionPerformed to TextField.selectAll", d.currentSelectionLabel.getText());
        // press only posts the event, so the test sees Apply finish by waiting for the model's
        // hookup count and the button's listener.
        App.press(d.applyButton);
        App.waitFor(() -> App.model().getNumHookups() == 1);
        App.waitFor(() -> button.getActionListeners().length == 1);
        Object adapter = button.getActionListeners()[0];
        // The listener is the generated adapter: it must be serializable, loaded by
        // SimpleClassLoader.ourLoader, and have its class file written to the project's hookup
        // folder.
        assertTrue(adapter instanceof java.io.Serializable);
        assertSame(SimpleClassLoader.ourLoader, adapter.getClass().getClassLoader());
        assertTrue(new File(BeanFactory.projectinfo.getHookupDir(), adapter.getClass().getSimpleName() + ".class").isFile());
        App.press(d.closeButton);

        // Run mode is entered first; a plain ACTION_PERFORMED on the button must then reach
        // TextField.selectAll.
        App.menu("Run");
        App.edt(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "")));
        App.waitFor(() -> "hello".equals(field.getSelectedText()));

        // Undo removes both the model's hookup and the adapter on the button, and Redo adds both
        // back.
        App.menu("Undo");
        assertEquals(0, button.getActionListeners().length);
        assertEquals(0, App.model().getNumHookups());
        App.menu("Redo");
        assertEquals(1, button.getActionListeners().length);
        assertEquals(1, App.model().getNumHookups());
    }

    @Test
    void bindPropertiesCopiesTheSourceChangeAndUndoes() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(250, 20, 120, 40));
        Button button = (Button) a.getContents();
        TextField field = (TextField) b.getContents();
        App.selection().setSelection(new Object[] {a});
        // Ctrl+P is sent only after the GUI handler has taken the button as current bean and Bind
        // Properties is enabled.
        App.waitFor(() -> App.gui().getCurrentBean() == button && App.findMenuItem("Bind Properties...").isEnabled());
        ctrl(KeyEvent.VK_P);
        BindPropertyDialog d = (BindPropertyDialog) App.showing(BindPropertyDialog.class);
        pick(d.targetChoice, "TextField");                 // the canvas selects source and target
        App.waitFor(() -> a.isSelected() && b.isSelected());
        pick(d.sourcePropertyChoice, "background");
        pick(d.targetPropertyChoice, "background");
        assertEquals("Bind Button.background to TextField.background", d.currentSelectionLabel.getText());
        assertTrue(d.applyButton.isEnabled());
        App.press(d.applyButton);
        // Apply answers with a MessageDialog, which is dismissed with OK before the bind dialog is
        // closed.
        MessageDialog m = (MessageDialog) App.showing(MessageDialog.class);
        App.press(m.okButton);
        App.waitFor(() -> !m.isShowing());
        App.press(d.closeButton);
        assertEquals(1, App.model().getNumHookups());

        // The binding acts at once: by the time edt returns, the field already has the new
        // background.
        App.edt(() -> button.setBackground(Color.red));
        assertEquals(Color.red, field.getBackground());
        App.menu("Undo");
        assertEquals(0, App.model().getNumHookups());
        // With the binding undone, the field keeps the red it got before.
        App.edt(() -> button.setBackground(Color.green));
        assertEquals(Color.red, field.getBackground());
    }

    /** Paints c into an image and counts the pixels of the given colour. */
    static int pixels(Component c, Color color) {
        // Paints into an offscreen RGB image; only pixels exactly equal to the colour's RGB are
        // counted, so nearby shades are not.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        App.edt(() -> c.paint(img.getGraphics()));
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (img.getRGB(x, y) == color.getRGB())
                    n++;
        return n;
    }

    static List<String> items(Choice c) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < c.getItemCount(); i++)
            l.add(c.getItem(i));
        return l;
    }

    /**
     * Looks a property up by name among the Introspector's descriptors for type; a missing name
     * fails the test.
     */
    static PropertyDescriptor property(Class type, String name) throws Exception {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors())
            if (pd.getName().equals(name))
                return pd;
        throw new AssertionError(name);
    }

    /** Binds background to background the way Apply in the Bind Properties dialog does. */
    static void bind(Wrapper from, Wrapper to) throws Exception {
        PropertyDescriptor bg = property(Component.class, "background");
        int n = App.model().getNumHookups();
        // Calls BeanFactory directly with Component's background descriptor at both ends, then
        // waits until the model holds one more hookup than before.
        App.start().handlePropertyHookupCreate(from.getContents(), bg, to.getContents(), bg);
        App.waitFor(() -> App.model().getNumHookups() == n + 1);
    }

    @Test
    void connectionGraphAndCanvasArrowsShowBothHookups() throws Exception {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(250, 150, 120, 40));
        EventSetDescriptor action = null;
        // Button's action event set is found through the Introspector, and its first listener
        // method is wired to selectAll.
        for (EventSetDescriptor esd : Introspector.getBeanInfo(Button.class).getEventSetDescriptors())
            if (esd.getName().equals("action"))
                action = esd;
        App.start().handleEventHookupCreate(action, action.getListenerMethods()[0], a.getContents(), b.getContents(),
                                            TextField.class.getMethod("selectAll"));
        bind(b, a);                                         // the opposite way: a two-way pair
        App.menu("Visual Connect");
        BeanFactoryCanvas canvas = App.canvas();
        assertTrue(pixels(canvas, Color.green) > 0);        // the first arrow's head
        assertTrue(pixels(canvas, Color.blue) > 0);         // the head of the second of a two-way pair

        App.menu("Bean Connection Graph");
        HookupViewer v = App.view().getHookupViewer();
        App.waitFor(v::isShowing);
        assertTrue(pixels(v, Color.red) > 0);
        assertTrue(pixels(v, Color.blue) > 0);
        // The graph holds one node per bean, two here, and its hookups in the order they were
        // made, each labelled source member--->target member.
        assertEquals(2, v.nodes.size());
        assertEquals("actionPerformed--->selectAll", ((HookupWrapper) v.hookups.elementAt(0)).firstLabel());
        assertEquals("background--->background", ((HookupWrapper) v.hookups.elementAt(1)).firstLabel());
        // a node is dragged with the mouse
        Node n = v.findNode(a.getContents());
        Insets in = v.getInsets();
        // Node centres are in the viewer's inner coordinates, so the insets are added to get the
        // mouse point.
        int x = n.centerX + in.left, y = n.centerY + in.top;
        App.edt(() -> {
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, 0, 0, x + 30, y + 50, 1, false));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, 0, 0, x + 60, y + 100, 1, false));
        });
        // After press, drag and release, the node's centre sits at the release point less the
        // insets, that is moved by (60,100), and pick is cleared.
        assertEquals(new Point(n.centerX, n.centerY), new Point(x + 60 - in.left, y + 100 - in.top));
        assertNull(v.pick);
        // Choosing the menu item again hides the viewer.
        App.menu("Bean Connection Graph");
        App.waitFor(() -> !v.isShowing());
    }

    @Test
    void eventDialogOffersTheSourcesEventSetsAndMatchingTargetMethods() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(250, 20, 120, 40));
        App.insert("java.awt.Checkbox", new Rectangle(20, 150, 100, 40));
        App.selection().setSelection(new Object[] {a, b});
        // With a and b selected, a becomes the current bean, and Ctrl+E opens the dialog on it as
        // source.
        App.waitFor(() -> App.gui().getCurrentBean() == a.getContents());
        ctrl(KeyEvent.VK_E);
        EventTargetDialog d = (EventTargetDialog) App.showing(EventTargetDialog.class);
        // Picking the action event set leaves actionPerformed as its only event.
        assertTrue(items(d.sourceEventSetChoice).contains("action"));
        pick(d.sourceEventSetChoice, "action");
        assertEquals(List.of("actionPerformed"), items(d.sourceEventChoice));
        // first the methods that take the event, then the void ones without arguments, each sorted
        List<String> methods = items(d.targetMethodChoice);
        assertTrue(methods.indexOf("dispatchEvent") >= 0 && methods.indexOf("dispatchEvent") < methods.indexOf("addNotify"));
        assertTrue(methods.contains("selectAll"));
        assertFalse(methods.contains("setText"));           // takes a String, not the event
        assertFalse(methods.contains("getText"));           // answers something
        // Changing the source refreshes the event sets: a Checkbox offers item and not action.
        pick(d.sourceChoice, "Checkbox");
        assertTrue(items(d.sourceEventSetChoice).contains("item"));
        assertFalse(items(d.sourceEventSetChoice).contains("action"));
        assertTrue(d.applyButton.isEnabled());
        App.press(d.closeButton);
        App.waitFor(() -> !d.isShowing());
        // reopened on a source without events, nothing can be applied
        Wrapper date = App.insert("java.util.Date", new Rectangle(250, 150, 100, 40));
        App.selection().setSelection(new Object[] {date, b});
        App.waitFor(() -> App.gui().getCurrentBean() == date.getContents());
        ctrl(KeyEvent.VK_E);
        // The same dialog object is shown again, so d is reused rather than looked up.
        App.waitFor(d::isShowing);
        assertEquals(0, d.targetMethodChoice.getItemCount());
        assertFalse(d.applyButton.isEnabled());
        App.press(d.closeButton);
        App.waitFor(() -> !d.isShowing());
    }

    @Test
    void bindDialogOffersBoundSourcePropertiesAndWritableTargetsOfTheirType() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(250, 20, 120, 40));
        App.selection().setSelection(new Object[] {a, b});
        App.waitFor(() -> App.gui().getCurrentBean() == a.getContents());
        App.choose("Bind Properties...");
        BindPropertyDialog d = (BindPropertyDialog) App.showing(BindPropertyDialog.class);
        // The second selected bean, b, is preset as target.
        assertEquals("TextField", d.targetChoice.getSelectedItem());
        assertTrue(items(d.sourcePropertyChoice).containsAll(List.of("background", "label", "name")));
        pick(d.sourcePropertyChoice, "background");
        // Targets are filtered by the source property's type: for background, Color properties
        // such as foreground appear and the String text does not.
        List<String> targets = items(d.targetPropertyChoice);
        assertTrue(targets.containsAll(List.of("background", "foreground")));
        assertFalse(targets.contains("text"));
        // For the String label, name and text appear and background does not.
        pick(d.sourcePropertyChoice, "label");
        targets = items(d.targetPropertyChoice);
        assertTrue(targets.containsAll(List.of("name", "text")));
        assertFalse(targets.contains("background"));
        assertFalse(targets.contains("selectedText"));      // read only
        assertTrue(d.applyButton.isEnabled());
        App.press(d.closeButton);
        App.waitFor(() -> !d.isShowing());
        // reopened on a target without a property of the source property's type
        Wrapper date = App.insert("java.util.Date", new Rectangle(250, 150, 100, 40));
        App.selection().setSelection(new Object[] {a, date});
        App.choose("Bind Properties...");
        App.waitFor(d::isShowing);
        assertEquals(0, d.targetPropertyChoice.getItemCount());
        assertFalse(d.applyButton.isEnabled());
        App.press(d.closeButton);
        App.waitFor(() -> !d.isShowing());
    }

    @Test
    void twoWayIsOnlyAHookupWhoseOppositeCameEarlier() throws Exception {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.Button", new Rectangle(250, 20, 100, 40));
        Wrapper c = App.insert("java.awt.Button", new Rectangle(250, 200, 100, 40));
        // b->c comes first, so the later c->b is the only hookup here with an earlier opposite.
        bind(b, c);
        bind(a, b);                                         // b was a source before, but not of b->a
        App.menu("Visual Connect");
        App.menu("Bean Connection Graph");
        HookupViewer v = App.view().getHookupViewer();
        App.waitFor(v::isShowing);
        // Blue marks the second hookup of a two-way pair, so neither the canvas nor the graph
        // shows any yet.
        assertEquals(0, pixels(App.canvas(), Color.blue));
        assertEquals(0, pixels(v, Color.blue));
        bind(c, b);                                         // the opposite of b->c
        // Both views show blue once c->b exists.
        assertTrue(pixels(App.canvas(), Color.blue) > 0);
        assertTrue(pixels(v, Color.blue) > 0);
        App.menu("Bean Connection Graph");
        App.waitFor(() -> !v.isShowing());
    }

    @Test
    void oddHandlesAreSquareBindHandlesEvenOnesRound() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.TextField", new Rectangle(250, 20, 120, 40));
        App.menu("Visual Connect");
        App.click(a, 50, 2);
        // Handle 0 answering at (2,10) shows the hookup handles are in place before painting.
        App.waitFor(() -> a.getHandleForLocation(2, 10) == 0);  // painted with its hookup handles
        BufferedImage img = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_RGB);
        App.edt(() -> {
            Graphics g = img.getGraphics();
            g.setColor(Color.white);
            // The white fill keeps unpainted pixels from matching black.
            g.fillRect(0, 0, a.getWidth(), a.getHeight());
            a.paint(g);
        });
        // A row-by-row scan meets each handle first at its top left corner. A square handle covers
        // that corner in black and a round one does not, so black is expected exactly for odd
        // handle numbers.
        boolean[] seen = new boolean[8];
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int h = a.getHandleForLocation(x, y);
                if (h >= 0 && !seen[h]) {                   // the handle's top left corner
                    seen[h] = true;
                    assertEquals(h % 2 == 1, img.getRGB(x, y) == Color.black.getRGB(), "handle " + h);
                }
            }
        // All eight handles must have been found somewhere in the wrapper.
        for (int h = 0; h < 8; h++)
            assertTrue(seen[h], "handle " + h);
        // Dragging from an odd handle opens the Bind Properties dialog, while handle 0 opens the
        // event dialog.
        connectDrag(a, 2, 26, b);                           // handle 1
        BindPropertyDialog d = (BindPropertyDialog) App.showing(BindPropertyDialog.class);
        assertEquals("TextField", d.targetChoice.getSelectedItem());
        App.press(d.closeButton);
        App.waitFor(() -> !d.isShowing());
    }

    @Test
    void resizeHandlesAreInPlaceAgainAfterVisualConnect() {
        Wrapper w = App.insert("java.util.Date", new Rectangle(20, 20, 120, 40));   // event handles only
        App.menu("Visual Connect");
        App.selection().setSelection(new Object[] {w});
        App.waitFor(() -> w.getHandleForLocation(2, 18) == 0);       // west middle: the first event handle
        App.menu("Layout");                                          // deselects
        // Selecting again after Layout shows resize handles rather than hookup handles.
        App.selection().setSelection(new Object[] {w});
        App.waitFor(() -> w.getHandleForLocation(2, 2) == 0);        // north west: the first resize handle
        // On this 120 by 40 wrapper, handles 0, 1, 3, 5 and 7 sit at north west, west, south, east
        // and north, a counterclockwise order.
        assertEquals(1, w.getHandleForLocation(2, 18));              // west
        assertEquals(3, w.getHandleForLocation(58, 33));             // south
        assertEquals(5, w.getHandleForLocation(113, 18));            // east
        assertEquals(7, w.getHandleForLocation(58, 2));              // north
    }
}
