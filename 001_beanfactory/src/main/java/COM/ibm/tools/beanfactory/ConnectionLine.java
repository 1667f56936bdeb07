/*
 * Holds the two end points and the kind of a link between beans, and draws it as a two-pixel-thick
 * line: blue for BIND and red for any other type value.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

class ConnectionLine
{
  Point p1,p2 ;
  int connectionType ;
  Color color ;
  public static final int BIND = 0 ;
  public static final int HOOKUP = 1 ;

  public ConnectionLine( Point p1, Point p2, int type ) 
  {
    this.p1 = p1 ;
    this.p2 = p2 ;
    connectionType = type ;

    if ( type == BIND ) 
          color = Color.blue ;
    else        
          color = Color.red ;
  }

  public int getType() 
  {
    return connectionType ;
  }
  /**  Must be called for line to be visible. */
  public void paint( Graphics g )
  {
     if ( (g == null) || (p1 == null) || (p2 == null) )
        return ;

     g.setColor( color ) ;
     g.drawLine( p1.x,p1.y,p2.x,p2.y ) ;
     // The second line is shifted one pixel down and right, which thickens the stroke.
     g.drawLine( p1.x+1,p1.y+1,p2.x+1,p2.y+1 ) ;
  }
}
