/*
 * A panel holding one text field that edits the text of the bean passed to setObject; pressing
 * Enter in the field copies its text into the bean and fires a text change from the panel.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Panel;
import java.awt.TextField;
import java.beans.Customizer;

/** Sets the test bean's text from a text field. */
public class CustomizedBeanCustomizer extends Panel implements Customizer {
    private CustomizedBean bean;
    private TextField field = new TextField(20);

    public CustomizedBeanCustomizer() {
        add(field);
        // The listener reads bean, so setObject must have run before the field's action fires.
        field.addActionListener(e -> {
            String old = bean.getText();
            bean.setText(field.getText());
            firePropertyChange("text", old, field.getText());
        });
    }

    public void setObject(Object o) {
        bean = (CustomizedBean) o;
        field.setText(bean.getText());
    }
}
