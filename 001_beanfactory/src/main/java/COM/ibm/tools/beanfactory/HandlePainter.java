package COM.ibm.tools.beanfactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.Serializable;

/** HandlePainter is a worker class responsible for painting the handles (squares or circles)
  * on the BeanFactory canvas. HandlePainter provides methods to paint hookup handles, resize
  * handles, etc. To use: create an instance of HandlePainter, passing to it the type of it,
  * and whether the handles are to be filled or not. Then, in a painting method of the
  * caller, ask to paint the handles anywhere within a given rectangle.
  *
  */
 class HandlePainter  implements Serializable
{
  // Types of handles
  public static final int RESIZE = 0;
  /**
   * Any other type makes paint fill the whole area instead of drawing handles.
   */
  public static final int ALL_HOOKUPS = 1;
  public static final int EVENT_HOOKUPS = 2;
  public static final int HASHED = 3;
  /**
   * A single static size is shared by all painters. It sets both the drawn handle size and the
   * hit-test box.
   */
  public static int handleSize = 8;
  //
  // Type of handles
  private int type;
  //
  // Are handles filled?
  private boolean filled;
  // This defines the color of the selection button
  // and the small pad surrounding the selection
  public static final Color selectionColor = Color.blue;
  //
  // Number of handles
  int numHandles;
  //
  private transient Point[] handlePoints;
  //
  HandlePainter(int type, boolean filled) {
    this.type = type;
    this.filled = filled;
    // Eight handles match cases 0 to 7 in getCursorForHandle and the eight positions set in paint.
    numHandles = 8;
  }
  public void setType(int newType) {
    type = newType;
  }
  public void setFilled(boolean state) {
    filled = state;
  }
  public boolean isFilled() { return filled; }
  //
  // Returns cursor for given mouse position. If mouse not over handle we return
  // the move cursor.
  //
  public Cursor getCursorForLocation(int x, int y) {
    int handleNumber = getHandleForLocation(x, y);
    return getCursorForHandle(handleNumber);
  }
  //
  // If point (x,y) is inside of any of our highlighting handles, we return
  // that handle number, otherwise -1
  //
  public int getHandleForLocation(int x, int y) {
    // Hit-testing uses the positions from the last paint. Before the first paint every point is
    // (0,0). Rectangle.contains excludes the right and bottom edges, and the lowest matching index
    // wins.
    Point p[] = getHandlePoints();
    Rectangle handleTester = new Rectangle ();
    int handle = -1;
    for (int i = 0; i < p.length; i++) {
      handleTester.x = p[i].x;
      handleTester.y = p[i].y;
      handleTester.width = handleSize;
      handleTester.height = handleSize;
      if (handleTester.contains(x, y)) {
        handle = i;
        break;
      }
    }
    return handle;
  }
  protected Cursor getCursorForHandle(int handle) {
    Cursor cursor;
    // Resize indices run counterclockwise from the top-left: NW, W, SW, S, SE, E, NE, N. This
    // matches the RESIZE positions in paint. -1, or any other value, gives the move cursor.
    if (type == HandlePainter.RESIZE) {
      switch (handle) {
        case 0:
          cursor = HandlePainter.nwResizeCursor;
          break;
        case 1:
          cursor = HandlePainter.wResizeCursor;
          break;
        case 2:
          cursor = HandlePainter.swResizeCursor;
          break;
        case 3:
          cursor = HandlePainter.sResizeCursor;
          break;
        case 4:
          cursor = HandlePainter.seResizeCursor;
          break;
        case 5:
          cursor = HandlePainter.eResizeCursor;
          break;
        case 6:
          cursor = HandlePainter.neResizeCursor;
          break;
        case 7:
          cursor = HandlePainter.nResizeCursor;
          break;
        default:
          cursor = HandlePainter.moveCursor;
      }
    } else {
      // For hookup types every handle shows the hand cursor.
      switch (handle) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7: cursor = HandlePainter.handCursor;
          break;
        default:
          cursor = HandlePainter.moveCursor;
      }
    }
    return cursor;
  }
  //
  private Point[] getHandlePoints() {
    // The array is transient, so after deserialization it is null and gets rebuilt here.
    if (handlePoints == null) {
      handlePoints = new Point[numHandles];
      for (int i = 0; i < handlePoints.length; i++) {
        handlePoints[i] = new Point(0, 0);
      }
    }
    return handlePoints;
  }
  public void paint(Graphics g, Rectangle area, Color drawColor) {
    // A null graphics or area paints nothing and leaves the color untouched.
    if ( g == null || area == null )
      return;
    //
    // Preserve client's state. Set draw color to handle color
    //
    Color saveColor = g.getColor();
    g.setColor(drawColor);
    //
    // Cache local data for speeding up calculations
    //
    int x = area.x;
    int y = area.y;
    int width = area.width;
    int height = area.height;
    //
    // Centers
    //
    int midX = x + (width - handleSize) / 2;
    int midY = y + (height - handleSize) / 2;
    //
    // South and east sides
    //
    int sx = x + width - handleSize - 1;
    int sy = y + height - handleSize - 1;

    Point[] p = getHandlePoints();
    switch (type) {
      case ALL_HOOKUPS :
      case EVENT_HOOKUPS : {
          // ALL_HOOKUPS places two handles on each side, one handleSize either side of the middle.
          // EVENT_HOOKUPS uses only the four side middles.
          boolean allHookups = type == ALL_HOOKUPS;
          {
            //
            // Set handle locations. Corners are diagonal. Middles are
            // on cardinal points. All hookups is all 8 points, while
            // event hookups are only east, north, west, and south.
            //
            if (allHookups) {
              p[0].x = x;
              p[0].y = midY - handleSize;
              p[2].x = midX - handleSize;
              p[2].y = sy;
              p[4].x = sx;
              p[4].y = midY - handleSize;
              p[6].x = midX - handleSize;
              p[6].y = y;
              //
              p[1].x = x;
              p[1].y = midY + handleSize;
              p[3].x = midX + handleSize;
              p[3].y = sy;
              p[5].x = sx;
              p[5].y = midY + handleSize;
              p[7].x = midX + handleSize;
              p[7].y = y;
            } else {
              p[0].x = x;
              p[0].y = midY;
              p[2].x = midX;
              p[2].y = sy;
              p[4].x = sx;
              p[4].y = midY;
              p[6].x = midX;
              p[6].y = y;
              //
              Point offScreen = new Point(-20, -20);
              p[7] = new Point(offScreen);
              p[5] = new Point(offScreen);
              p[3] = new Point(offScreen);
              p[1] = new Point(offScreen);
            }
          }
          //
          // Draw the 'shadow' rect
          //
          int offsetOfSelectionCircle = handleSize / 2;
          {
            g.setColor(selectionColor);
            Rectangle selectionRect = new Rectangle(area.x + offsetOfSelectionCircle,
                                                    area.y + offsetOfSelectionCircle,
                                                    width - 2 * offsetOfSelectionCircle,
                                                    height - 2 * offsetOfSelectionCircle);
            // The post-increments shift each rectangle 1 pixel right and down, and each is drawn 2
            // pixels smaller, giving a 3-pixel-thick border. Example: offset 4 draws at (4,4),
            // (5,5) and (6,6).
            int ix = selectionRect.x++;
            int iy = selectionRect.y++;
            g.drawRect(ix, iy, selectionRect.width, selectionRect.height);
            ix = selectionRect.x++;
            iy = selectionRect.y++;
            g.drawRect(ix, iy, selectionRect.width - 2, selectionRect.height - 2);
            ix = selectionRect.x++;
            iy = selectionRect.y++;
            g.drawRect(ix, iy, selectionRect.width - 4, selectionRect.height - 4);
            g.setColor(drawColor);
          }
          for (int i = 0; i < p.length; i++) {
            // Odd handles (the bind handles) are squares, even ones (the event handles) ovals.
            boolean isSquare = Math.IEEEremainder(i, 2) != 0;
            if (filled) {
              if (isSquare)
                g.fillRect(p[i].x, p[i].y, handleSize, handleSize);
              else
                g.fillOval(p[i].x, p[i].y, handleSize, handleSize);
            } else {
              if (isSquare)
                g.drawRect(p[i].x, p[i].y, handleSize, handleSize);
              else
                g.drawOval(p[i].x, p[i].y, handleSize, handleSize);
            }
          }
        }
        break;
      case RESIZE : {
          {
            //
            // Set handle locations on corners and middles for sizing boundary boxes.
            // Corners are diagonal. Middles are on cardinal points.
            //
            p[0].x = x;
            p[0].y = y;
            p[1].x = x;
            p[1].y = midY;
            p[2].x = x;
            p[2].y = sy;
            p[3].x = midX;
            p[3].y = sy;
            p[4].x = sx;
            p[4].y = sy;
            p[5].x = sx;
            p[5].y = midY;
            p[6].x = sx;
            p[6].y = y;
            p[7].x = midX;
            p[7].y = y;
          }

          // The selection rectangle is inset like the hookup case, so it passes through the handle
          // centers.
          int offsetOfSelectionBox = handleSize / 2;
          {
            g.setColor(selectionColor);
            Rectangle selectionRect = new Rectangle(area.x + offsetOfSelectionBox,
                                                    area.y + offsetOfSelectionBox,
                                                    width - 2 * offsetOfSelectionBox,
                                                    height - 2 * offsetOfSelectionBox);
            int ix = selectionRect.x++;
            int iy = selectionRect.y++;
            g.drawRect(ix, iy, selectionRect.width, selectionRect.height);
            ix = selectionRect.x++;
            iy = selectionRect.y++;
            g.drawRect(ix, iy, selectionRect.width - 2, selectionRect.height - 2);
            ix = selectionRect.x++;
            iy = selectionRect.y++;
            g.drawRect(ix, iy, selectionRect.width - 4, selectionRect.height - 4);
            g.setColor(drawColor);
          }
          //
          // Paint the handles
          //
          for (int i = 0; i < p.length; i++) {
            if (filled) {
              g.fillRect(p[i].x, p[i].y, handleSize, handleSize);
            } else {
              g.drawRect(p[i].x, p[i].y, handleSize, handleSize);
            }
          }
        }
        break;
      case HASHED : {
          //
          // Draw alternately colored skew rectangles to form check board like pattern
          //
          int slantOffset = 4;
          int bw = width;
          int bh = height;
          Polygon banner = new Polygon ();
          for (int i = 0; i < 4; i++)
          { // Make a polygon with four vertexes
            // The four vertices are created once, then their arrays are edited in place. ypoints 0
            // and 1 stay at the top edge.
            banner.addPoint(0, 0);
          }
          banner.ypoints[2] = bh + 1;
          banner.ypoints[3] = bh + 1;
          // Running to bw + bh lets the slanted stripes reach the right edge at the bottom row.
          for (int xp = 0; xp < bw + bh; xp += slantOffset) // Now go make a lot of polygons
          {
            // The color alternates by stripe index: dark, light, dark, and so on.
            if ((xp / slantOffset) % 2 == 0) // Alternate colors
            {
              g.setColor(Color.darkGray);
            } else {
              g.setColor(Color.lightGray);
            }
            banner.xpoints[0] = xp;
            banner.xpoints[1] = xp + slantOffset + 1;
            banner.xpoints[2] = xp - bh + slantOffset + 1;
            banner.xpoints[3] = xp - bh;
            g.fillPolygon(banner);
          }
        }
        break;
      default :
        g.fillRect(area.x, area.y, width, height);
    }
    // The caller's color is restored after every type, including the fallback fill.
    g.setColor(saveColor);
  }
  //
  // Cursor member variables
  //
  private static Cursor nwResizeCursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
  private static Cursor neResizeCursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
  private static Cursor swResizeCursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
  private static Cursor seResizeCursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
  private static Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
  private static Cursor nResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
  private static Cursor sResizeCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
  private static Cursor eResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
  private static Cursor wResizeCursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
  private static Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  private static Cursor crosshairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  private static Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
}
