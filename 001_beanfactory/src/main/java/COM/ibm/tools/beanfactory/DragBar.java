/*
 * A colored canvas shown while dragging; moves through setX and setY are accepted only when the
 * new top-left point lies inside the valid area.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

class DragBar extends Canvas
{
  /**
   * Stays null until set, and while it is null isDragable refuses every point, so the bar cannot
   * move.
   */
  private transient Rectangle validarea = null;
  private transient Point     startpoint = null;
    
  public DragBar()
  {
    setColor(Color.blue);
  } 
  
  public void setStartPoint( Point sp )
  {
    startpoint = sp;
  }
 
  public Point getStartPoint()
  {
    return startpoint;
  }
 
  public void setValidArea( Rectangle area )
  {
      validarea = area;
  } 
 
  public Rectangle getValidArea()
  {
     return validarea;
  }

 
  public void setColor( Color c)
  {
      setBackground(c);
  } 
 
  private transient boolean dragging = false;
 
  public boolean isDragging()
  {
      return dragging;
  }  
  
  public void setDragging( boolean d )
  {
      dragging = d;
      // Setting the dragging state also shows or hides the bar.
      setVisible( d );
  }  

  public void setX( int x )
  {
    Rectangle r = getBounds();
    Point p = new Point( x, r.y );
    if (isDragable( p ) == true )
      setLocation( x, r.y );
  }

  public void setY( int y )
  {
    Rectangle r = getBounds();
    Point p = new Point( r.x, y );
    if( isDragable( p ) == true ){
      setLocation( r.x, y );
    }
  }
    
  public boolean isDragable( Point p )
  {
    // Rectangle.contains excludes the right and bottom edges; for example, the area 0,0,100,20
    // accepts x 99 but not x 100.
    if( (validarea != null) && (validarea.contains( p ) == true ) ){
     return true;
    } else{
     return false;
    }
  }
}
