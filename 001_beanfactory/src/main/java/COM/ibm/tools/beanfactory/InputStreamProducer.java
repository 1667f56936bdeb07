/*
 * Declares one method that hands out an InputStream to whoever asks.
 */
package COM.ibm.tools.beanfactory;

import java.io.InputStream;

////////////////////////////////////////////////////////////////////////////
//
// interface InputStreamProducer 
//
public interface InputStreamProducer
{
	public InputStream getInputStream();
}
