/*
 * Modal error dialog that shows a message as one label per line above a Continue button, and
 * closes on that button or on window close.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;

public class ErrorDialog extends Dialog {

	
	public ErrorDialog(Frame frame,  String s) {
		super(frame, "Error", true);
		
		// layout
		GridBagLayout gb = new GridBagLayout();
		setLayout( gb ) ;
		int row = 5 ;

		// Splits the message at each newline; an empty message adds no labels, and a trailing
		// newline adds none for the empty rest.
		while(s.length() > 0) {
			int n = s.indexOf('\n') ;
			String line = null ;
			if (n >= 0) {
			    line = s.substring(0,n) ;
			    s = s.substring(n+1) ;
			}
			else {
			    line = s ;
			    s = "" ;
			}

			Label label = new Label( line ) ;

			GridBagConstraints gbc = new GridBagConstraints() ;
			gbc.gridwidth = GridBagConstraints.REMAINDER ;
			gb.setConstraints( label, gbc ) ;
			add( label ) ;
			row = row + 20 ;
		}

		Button button = new Button( "Continue" ) ;
		GridBagConstraints gbc = new GridBagConstraints() ;
		gbc.gridwidth = GridBagConstraints.REMAINDER ;
		gb.setConstraints(button, gbc) ;
		add( button ) ;

		row = row + 25 ;
		row = row + 35 ;

		// The height grows by 20 per line from a base of 5 + 60 + 5; for example, two lines give
		// 110 pixels.
		setSize(400, 5+row) ;
		show() ;
	}


	/**
	 * Uses the older event model: any action event, such as the button press, disposes the dialog.
	 */
	public boolean handleEvent(Event e) 
	{
		if (e.id == Event.ACTION_EVENT ) {
			dispose() ;
			return true ;
		}

		else if ( e.id == Event.WINDOW_DESTROY ) {
			dispose() ;
			return true ;
		}

		return false ;
	}
}
