/*
 * Checks BeanFactoryCanvas.getAnchorPoint for every resize cursor and the move cursor on the
 * rectangle (10,20,100,50), whose corners are (10,20) and (110,70).
 */
package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Anchors: a resize keeps the corner opposite the dragged edge. */
@Timeout(60)
class AnchorRulesTest {
    @Test
    void resizeAnchorIsTheOppositeCorner() {
        Rectangle r = new Rectangle(10, 20, 100, 50);
        // NW keeps the bottom right, SW and W keep the top right, and NE and N keep the bottom
        // left; SE, E, S and a move keep the top left.
        Object[][] cases = {
            {Cursor.NW_RESIZE_CURSOR, new Point(110, 70)},
            {Cursor.SW_RESIZE_CURSOR, new Point(110, 20)},
            {Cursor.W_RESIZE_CURSOR, new Point(110, 20)},
            {Cursor.NE_RESIZE_CURSOR, new Point(10, 70)},
            {Cursor.N_RESIZE_CURSOR, new Point(10, 70)},
            {Cursor.SE_RESIZE_CURSOR, new Point(10, 20)},
            {Cursor.E_RESIZE_CURSOR, new Point(10, 20)},
            {Cursor.S_RESIZE_CURSOR, new Point(10, 20)},
            {Cursor.MOVE_CURSOR, new Point(10, 20)},
        };
        // The message names the cursor type, so a failure shows which case broke.
        for (Object[] c : cases)
            assertEquals(c[1], BeanFactoryCanvas.getAnchorPoint(Cursor.getPredefinedCursor((Integer) c[0]), r),
                         "cursor " + c[0]);
    }
}
