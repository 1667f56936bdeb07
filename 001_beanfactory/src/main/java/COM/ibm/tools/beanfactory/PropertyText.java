/*
 * Text field that edits a property through its editor's text form. Any key other than Enter turns
 * it yellow to mark pending input; Enter turns it white and passes the text to setAsText.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Color;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyEditor;

/*
 * Text field editor for properties that can be edited as text.
 *
 */

class PropertyText extends TextField implements KeyListener {
  private PropertyEditor editor;

  PropertyText(PropertyEditor ed) {
    super(ed.getAsText());
    editor = ed;
    addKeyListener(this);
  }

  /**
   * Reloads the field from the editor, so a sheet refresh discards unsent typing.
   */
  public void repaint() {
    setText(editor.getAsText());
  }

  public void keyReleased(KeyEvent ev) {
    char key = ev.getKeyChar();
    if (key != '\n') {
      setBackground(Color.yellow);
      return;
    } else {
      setBackground(Color.white);
    }
    
    try {
      editor.setAsText(getText());
    } catch (IllegalArgumentException ex) {
      // Quietly ignore badly formatted input.
    }
  }

  public void keyPressed(KeyEvent ev) {
  }

  public void keyTyped(KeyEvent ev) {
  }

}
