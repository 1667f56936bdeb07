/*
 * Forwards every property change event it receives to the PropertySheet given at construction,
 * through wasModified.
 */
package COM.ibm.tools.beanfactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class EditedAdaptor implements PropertyChangeListener {

	EditedAdaptor(PropertySheet s) {
		sink = s ;
	}

	PropertySheet sink ;

        public void propertyChange( PropertyChangeEvent e )
	{
	  sink.wasModified( e ) ;
	}

}
