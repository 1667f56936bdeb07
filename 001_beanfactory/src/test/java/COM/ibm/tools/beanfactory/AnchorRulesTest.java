package COM.ibm.tools.beanfactory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Anchors: a resize keeps the corner opposite the dragged edge; alignment follows the first selected bean. */
@Timeout(60)
class AnchorRulesTest {
    @Test
    void resizeAnchorIsTheOppositeCorner() {
        Rectangle r = new Rectangle(10, 20, 100, 50);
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
        for (Object[] c : cases)
            assertEquals(c[1], BeanFactoryCanvas.getAnchorPoint(Cursor.getPredefinedCursor((Integer) c[0]), r),
                         "cursor " + c[0]);
    }

    @Test
    void alignmentFollowsTheFirstSelectedBean() {
        App.reset();
        Wrapper a = App.insert("java.awt.Button", new Rectangle(300, 20, 100, 40));
        Wrapper b = App.insert("java.awt.Button", new Rectangle(20, 90, 80, 30));
        App.selection().setSelection(new Object[] {a, b});
        App.settle();
        AlignTest.push("Align right edges");
        assertEquals(300, a.getX());
        assertEquals(a.getX() + a.getWidth(), b.getX() + b.getWidth());
        AlignTest.push("Align centers vertically");
        assertEquals(a.getX() + a.getWidth() / 2, b.getX() + b.getWidth() / 2, 1);   // on one vertical line
    }
}
