/*
 * Tells introspection, through a BeanDescriptor, that CustomizedBean is edited with
 * CustomizedBeanCustomizer.
 */
package COM.ibm.tools.beanfactory;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class CustomizedBeanBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        return new BeanDescriptor(CustomizedBean.class, CustomizedBeanCustomizer.class);
    }
}
