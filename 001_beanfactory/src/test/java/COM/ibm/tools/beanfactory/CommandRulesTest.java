/*
 * Drives undo and redo of move, resize and align through mouse drags and menu items, and checks
 * how moves snap to the grid. Every drag goes through dragWithCursor, which waits until hovering
 * shows the wanted cursor, so the press starts the intended kind of edit.
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The rules the editing jobs rest on: undo and redo of the canvas commands, grid snapping. */
@Timeout(60)
class CommandRulesTest {
    @BeforeEach
    void setUp() {
        App.reset();
    }

    /** Hovers a until the frame shows the cursor, then drags from (x,y) by (dx,dy). */
    static void dragWithCursor(Wrapper a, int cursor, int x, int y, int dx, int dy) {
        Frame frame = App.start().getComponentFrame();
        // The move is sent again on each poll, because the frame's cursor may change only after
        // the hover has been handled.
        App.waitFor(() -> {
            App.mouse(a, MouseEvent.MOUSE_MOVED, x, y, 0);
            return frame.getCursor().getType() == cursor;
        });
        App.drag(a, x, y, x + dx, y + dy);
        App.settle();
    }

    @Test
    void moveResizeAndAlignUndoAndRedo() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        Wrapper b = App.insert("java.awt.Button", new Rectangle(200, 90, 80, 30));
        App.selection().setSelection(new Object[] {a});
        App.settle();
        // (30,3) lies near a's top edge, where the move cursor shows; dragging by (40,30) takes a
        // from (20,20) to (60,50).
        dragWithCursor(a, Cursor.MOVE_CURSOR, 30, 3, 40, 30);
        assertEquals(new Point(60, 50), a.getLocation());
        // Grabs 5 pixels inside the right edge at half height to get the east resize cursor; the
        // test expects the width to end at 125.
        dragWithCursor(a, Cursor.E_RESIZE_CURSOR, a.getWidth() - 5, a.getHeight() / 2, 30, 0);
        Dimension resized = a.getSize();
        assertEquals(125, resized.width);

        App.menu("Undo");                                   // the resize
        assertEquals(100, a.getWidth());
        App.menu("Undo");                                   // the move
        assertEquals(new Point(20, 20), a.getLocation());
        App.menu("Redo");
        assertEquals(new Point(60, 50), a.getLocation());
        App.menu("Redo");
        assertEquals(resized, a.getSize());

        // b is listed first, so Align left edges moves a to b's x of 200; Undo puts a back at 60,
        // where the earlier move left it.
        App.selection().setSelection(new Object[] {b, a});
        AlignTest.push("Align left edges");
        assertEquals(200, a.getX());
        App.menu("Undo");
        assertEquals(60, a.getX());
        App.menu("Redo");
        assertEquals(200, a.getX());
    }

    @Test
    void snapToGridRoundsTowardZeroOnTheGrid() {
        Wrapper a = App.insert("java.awt.Button", new Rectangle(20, 20, 100, 40));
        App.selection().setSelection(new Object[] {a});
        // With a grid of 10, each coordinate of a move is cut toward zero to a multiple of 10, as
        // the two drags below show.
        App.canvas().setGridSize(10);
        App.canvas().setSnapToGrid(true);
        App.settle();
        dragWithCursor(a, Cursor.MOVE_CURSOR, 30, 3, 17, 29);      // 37,49 snaps to 30,40
        assertEquals(new Point(30, 40), a.getLocation());
        dragWithCursor(a, Cursor.MOVE_CURSOR, 30, 3, -37, -46);    // -7,-6 snaps to 0,0, not -10
        assertEquals(new Point(0, 0), a.getLocation());
        App.canvas().setSnapToGrid(false);
        // With snapping off the drag lands exactly, from (0,0) by (7,3).
        dragWithCursor(a, Cursor.MOVE_CURSOR, 30, 3, 7, 3);
        assertEquals(new Point(7, 3), a.getLocation());
    }
}
