/*
 * Forwards every action event, whatever its source, to the property sheet's handleCustomize; the
 * event itself is ignored.
 */
package COM.ibm.tools.beanfactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PSheetButtonAdapter implements ActionListener {
    PropertySheet sink;
    
    public PSheetButtonAdapter (PropertySheet ps) {
	super ();
	sink = ps;
    }
    
    public void actionPerformed (ActionEvent evt) {
	sink.handleCustomize ();
    }
}
