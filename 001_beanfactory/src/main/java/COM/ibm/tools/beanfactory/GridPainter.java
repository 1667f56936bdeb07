package COM.ibm.tools.beanfactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** This class is responsible for painting the grid on the BeanFactoryCanvas.
  * The type of grid is given when the GridPainter is created, and the
  * BeanFactoryCanvas delegates grid painting to this class. We currently
  * have two different types of grids: SQUARE or DOTTED. When drawing the grid,
  * GridPainter is given the rectangle area bounding the grid.
  */
class GridPainter {
  /**
   * Any type other than these two makes paint fill the whole rectangle with the grid color.
   */
  public static final int SQUARE = 0;
  public static final int DOTTED = 1;
  private int type;
  private Graphics g;
  private Rectangle drawingRect;
  //
  /** Create a new instance of this object. 
    * 
    * @param gridType    one of SQUARE or DOTTED which determines the type of grid painted.
    */
  GridPainter(int gridType) {
    //
    // Save the type of grid and initialize local variables.
    //
    type = gridType;
    // Both stay null until paint runs, so paintSquares and paintDots draw nothing if called first.
    g = null;
    drawingRect = null;
  }
  /** Paints the grid. This method is called by the BeanFactoryCanvas (the grid painter client).
    *
    * @param g          the Graphics preconfigured to use this canvas. This graphics is used for painting.
    * @param drawingArea    the rectangle bounding the grid area.
    * @param gridColor      the color of the grid.
    */
  public void paint(Graphics g, Rectangle drawingArea, Color gridColor) {
    //
    // We need the graphics and bounding rectangle in all our methods, so
    // we get it here and store it in fields.
    //
    this.g = g;
    // These references are kept after paint returns and are replaced on each call.
    this.drawingRect = drawingArea;
    //
    // Save current color of graphics
    //
    Color oldColor = g.getColor();
    //
    // Set the color to the grid color our client asked us to use
    //
    g.setColor(gridColor);
    //
    // Draw the bounding area for our drawing operations. This is the area
    // that our method caller has given us to work with.
    //
    g.drawRect(drawingRect.x, drawingRect.y, drawingRect.width, drawingRect.height);
    //
    // Call the specific method for the requested grid type.
    //
    if (type == SQUARE) paintSquares();
    else if (type == DOTTED) paintDots();
    else {
      //
      // If given an unknown type we fill the whole area with the grid color.
      //
      g.fillRect(drawingRect.x, drawingRect.y, drawingRect.width, drawingRect.height);
    }
    //
    // Restore the graphics (g) to its original condition before we changed the color.
    //
    g.setColor(oldColor);
  }
  /** Paints a SQUARE type grid. Its a simply a matrix of lines running vertical and horizontal
    * forming a two dimensional grid.
    */
  public void paintSquares() {
    //
    // Nothing is painted unless the paint method has set the graphics and drawing
    // rectangle (g and drawingRect).
    //
    if ((g != null) && (drawingRect != null)) {
      //
      // We use a lot of intermediate calculations for speeding up painting, so we calculate them once here.
      //
      int maxY = drawingRect.y + drawingRect.height;
      // The static gridSize, shared by every painter, is the step here and must be positive, or
      // the loops never end. Example: x = 10, width = 30, gridSize 12 gives lines at 10, 22 and
      // 34. maxX = 40 is excluded, and the bounding rectangle drawn in paint supplies that edge.
      int maxX = drawingRect.x + drawingRect.width;
      int startX = drawingRect.x;
      int startY = drawingRect.y;
      //
      // Start drawing at top left corner of drawing rect, move down to bottom of drawingRect each
      // time drawing horizontal gridline (changing 'y').
      //
      for (int y = startY; y < maxY; y += gridSize) g.drawLine(drawingRect.x, y, maxX, y);
      //
      // Draw vertical lines from start to maxX until you've covered all the canvas
      //
      for (int x = startX; x < maxX; x += gridSize) g.drawLine(x, drawingRect.y, x, maxY);
    }
  }
  /** Paints a DOTTED type grid. DOTTED grids are matrices of dots anchored at the top left
    * corner of the drawingRect, extending down and to the right until the grid area is
    * exausted.
    */
  public void paintDots() {
    //
    // Nothing is painted unless the paint method has set the graphics and drawing
    // rectangle (g and drawingRect).
    //
    if ((g != null) && (drawingRect != null)) {
      //
      // We use a lot of intermediate calculations for speeding up painting, so we calculate them once here.
      //
      int maxY = drawingRect.y + drawingRect.height;
      int maxX = drawingRect.x + drawingRect.width;
      int startX = drawingRect.x;
      int startY = drawingRect.y;
      //
      // The outer loop advances down gridSize pixels at a time, while the inner loop
      // moves right by gridSize for those given vertical positions, thus drawing points on a grid.
      //
      for (int y = startY; y < maxY; y += gridSize) {
        // Example: a 30 by 30 area at the origin with gridSize 12 gets 9 dots, at 0, 12 and 24 on
        // each axis.
        for (int x = startX; x < maxX; x += gridSize) {
          //
          // Paint dots, ovals that are 1 pixel wide and 1 pixel high.
          //
          g.fillOval(x, y, 1, 1);
        }
      }
    }
  }
  /** How many pixels between grid lines. Only in one dimension, so actual grid boxes are
    * of size gridSize by gridSize.
    */
  public static int gridSize=12;
}
