package COM.ibm.tools.beanfactory;

import java.awt.Canvas;

/** A test bean whose BeanInfo names a customizer. */
public class CustomizedBean extends Canvas {
    private String text = "";

    public String getText() { return text; }

    public void setText(String t) {
        String old = text;
        text = t;
        firePropertyChange("text", old, t);
    }
}
