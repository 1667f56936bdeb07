/*
 * Callback contract with an action that takes a jar's info plus a bean's BeanInfo and class name,
 * and two error reports, one of which carries an exception.
 */
package COM.ibm.tools.beanfactory;

import java.beans.BeanInfo;

public interface DoOnBean{

  public void action( 
                      JarInfo jarinfo, 
                      BeanInfo beaninfo, 
                      String beanClassName 
                    ); 
  public void error( String emsg );
  public void error( String emsg, Exception e );
}
