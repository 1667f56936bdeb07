package COM.ibm.tools.beanfactory;

import java.awt.Choice;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyEditor;

/**
 * Choice editor for properties whose editor offers tags.
 */
class PropertySelector extends Choice implements ItemListener {
    private PropertyEditor editor;

    PropertySelector(PropertyEditor ed) {
        editor = ed;
        String[] tags = editor.getTags();
        for (int i = 0; i < tags.length; i++)
            addItem(tags[i]);
        select(editor.getAsText());
        addItemListener(this);
    }

    /**
     * Shows the editor's current value again, so the sheet's repaint calls show updated values.
     */
    public void repaint() {
        String text = editor.getAsText();
        if (text != null && !text.equals(getSelectedItem()))
            select(text);
        super.repaint();
    }

    public void itemStateChanged(ItemEvent e) {
        try {
            editor.setAsText(getSelectedItem());
        } catch (IllegalArgumentException ex) {
            // a tag the editor refuses leaves the bean unchanged
        }
    }
}
