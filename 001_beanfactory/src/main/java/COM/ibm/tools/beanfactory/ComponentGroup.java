package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.TToolButton;

import java.awt.CheckboxMenuItem;
import java.io.Serializable;

/** This is a holder for a set of radioish components like CheckboxMenuItem or TToolButton which make up a group. Only one of them can be selected at a time.*/

class ComponentGroup implements Serializable
{
  Object selectedComponent ;
  public   ComponentGroup(  )
  {
  }

  public Object getSelectedComponent()
  {
     return selectedComponent ;
  }

  /**
   * Unmarks the old member before marking the new one, so at most one shows as selected.
   * Re-selecting the current member changes nothing. Null only clears the old one. Members that
   * are neither CheckboxMenuItem nor TToolButton are stored but never updated.
   */
  public synchronized void setSelectedComponent( Object comp )
  {
      Object old = selectedComponent ;
      selectedComponent = comp ;

      if ( old != null  && ( old != comp ) )
      {
         if ( old instanceof CheckboxMenuItem )
         {
	       ((CheckboxMenuItem)old).setState(false);
         }
         else if ( old instanceof TToolButton  )
         {
	       ((TToolButton)old).setButtonDown(false);
               ((TToolButton)old).repaint() ;
         }
      }

      if ( comp != null  && ( old != comp )  )
      {
         if ( comp instanceof CheckboxMenuItem )
         {
	       ((CheckboxMenuItem)comp).setState( true );
         }
         else if ( comp instanceof TToolButton )
         {
	       ((TToolButton)comp).setButtonDown(true);
               ((TToolButton)comp).repaint() ;
         }
      }
  }
  public String toString()
  {
        return getClass().getName() + "[selectedComponent=" + selectedComponent+ "]" ;
  }

}
