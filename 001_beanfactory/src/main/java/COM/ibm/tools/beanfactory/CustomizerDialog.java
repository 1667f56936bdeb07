/*
 * Shows a bean's customizer in a modal dialog above a Done button that closes it, placing both by
 * hand in doLayout.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;

/**
*  The dialog in which a customizer component is contained.
*/

public class CustomizerDialog extends Dialog implements ActionListener {

	
        private Component customizerComponent ;
	private Button doneButton ;


        /**
         * The customizer must also be a Component, or the cast below fails; the dialog takes the
         * customizer's class name as its title.
         */
        public CustomizerDialog( Frame parent, Customizer customizer, Object customizedBean )
	{

	    super( parent, customizer.getClass().getName(), true ) ;

            new WindowCloser( this ) ;

            customizerComponent = (Component) customizer ;

            setLayout( null ) ;
	    add( customizerComponent ) ;


	    doneButton = new Button( "Done" ) ;
	    doneButton.addActionListener( this ) ;
	    add( doneButton ) ;


            Dimension d = customizerComponent.getPreferredSize() ;
	    int pwidth = d.width ;
	    // The height adds room above the customizer and room for the button; for example, a
	    // preferred size of 200 by 120 gives 25 + 120 + 35 = 180, and the width is raised to at
	    // least 150.
	    int pheight =  vpad + d.height + 35 ;

	    int width = pwidth ;
	    if ( width < 150 )
		width = 150 ;

            int x = parent.getLocation().x ;
            int y = parent.getLocation().y ;

             setBounds( x + 30, y +100, width, pheight ) ;

	    // Because the dialog is modal, showing it here blocks the constructor until the dialog is
	    // disposed.
	    setVisible( true ) ;
	}


       /** Perform the Layout */
       public void doLayout()
       {
           int pwidth = getSize().width ;
           int pheight = getSize().height ;
	 
	   // Subtracting the same 25 + 35 used at construction gives the customizer back its preferred
	   // height as long as the dialog size is unchanged.
	   int cheight = pheight - ( vpad + 35 ) ;

	   customizerComponent.setBounds( 0, vpad, pwidth , cheight ) ;
	   doneButton.setBounds( (pwidth - 140)/2, pheight - 30, 140, 25 ) ;
       }


       public void actionPerformed( ActionEvent e )
       {
	  dispose() ;
       }


       private static int vpad = 25 ;
}
