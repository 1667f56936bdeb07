/*
 * Records a directed link from a source object to a target object, with a property or event type
 * and a list of distinct string labels describing what passes along it. Equality looks only at
 * source and target identity, so two wrappers with different types or labels still compare equal,
 * which lets a Vector lookup find the existing link for a pair.
 */
package COM.ibm.tools.beanfactory;

import java.io.Serializable;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////
//
// class HookupWrapper
//
public class HookupWrapper implements Serializable 
{

	////////////////////////////////////////////////////////////////////////////
	//
	// Types 
	//
	public static final int PROPERTY_HOOKUP = 0;
	public static final int EVENT_HOOKUP    = 1;
   

	////////////////////////////////////////////////////////////////////////////
	//
	// ctor
	//
	public HookupWrapper() 
	{
	}

	public HookupWrapper(int t, Object inSource, Object inTarget, String inFirstLabel)
	{
		type = t;
		source = inSource;
		target = inTarget;

		// The first label goes through addLabel, so it follows the same no-duplicate rule as
		// labels added later.
		addLabel(inFirstLabel);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Labels represent what's going on at this hookup point
	//
	public String firstLabel()
	{
		// Throws NoSuchElementException when no labels are held, for example after the last one
		// has been removed.
		return (String) labels.firstElement();
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// getNumLabels
	//
	public int getNumLabels()
	{
		return labels.size();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// isEmpty
	//
	public boolean isEmpty()
	{
		return labels.isEmpty();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// addLabel
	//
	public void addLabel(String l)
	{
		if ( ! labels.contains(l)) labels.addElement(l);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// containsLabel
	//
	public boolean containsLabel(String l)
	{
		return labels.contains(l);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// removeLabel
	//
	public boolean removeLabel(String l)
	{
		return labels.removeElement(l);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// equals
	//
	public boolean equals(Object o)
	{
		if (o instanceof HookupWrapper)
		{
			HookupWrapper hw = (HookupWrapper) o;
			// Compares references with ==, not equals(), and ignores both type and labels.
			if (source == hw.source && target == hw.target)
				return true;
		}
		return false;
	}

	Vector labels = new Vector();

	int type;
	Object source;
	Object target;
}
