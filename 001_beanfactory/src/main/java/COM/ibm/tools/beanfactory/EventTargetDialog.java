package COM.ibm.tools.beanfactory;

import COM.taligent.widget.MultiColumnListbox;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.util.Vector;

/**
 * Non-modal dialog for wiring one bean's event to a method on another bean. All selection state
 * lives in the handler `eh`; the Choices only mirror it, and their indices are used to index the
 * handler's arrays.
 */
public class EventTargetDialog extends Dialog {
  Button closeButton;
  Button applyButton;
  Choice sourceChoice;
  Choice sourceEventSetChoice;
  Choice sourceEventChoice;
  Choice targetChoice;
  Choice targetMethodChoice;
  MultiColumnListbox listbox;
  Frame frame;
  Label currentSelectionLabel;

  private EventTargetDialogHandler eh;

  EventTargetDialog(Frame frame, BeanSelection selection) {
    super(frame, "Connect Events Dialog", false);
    this.frame = frame;

    // The handler must exist before createComponents(), which registers it as the listener on
    // every control.
    eh = new EventTargetDialogHandler(this, selection);

    createComponents();
    setSize(710, 150);
  }

  static class MultiColumnListbox2 extends MultiColumnListbox {
    private EventTargetDialog owner;

    /**
     * At least two row heights tall, so the single row of Choices keeps room under
     * BorderLayout.NORTH.
     */
    public Dimension getMinimumSize() {
      return new Dimension(100, 2 * super.getRowHeight());
    }

    MultiColumnListbox2(EventTargetDialog d) {
      super();
      owner = d;
    }
  }

  /**
   * Rebuilds the list from the handler's current source. It is left empty when the source has no
   * event sets or introspection failed.
   */
  public void initializeEventSetChoice() {
    sourceEventSetChoice.removeAll();
    String[] nameArr = eh.getCurrentEventSetNames();
    debug("initializeEventSetChoice, " + nameArr);
    if (nameArr == null) {
      return;
    }

    // avoid flicker and validation:
    sourceEventSetChoice.setVisible(false);
    for (int i = 0; i < nameArr.length; i++) {
      sourceEventSetChoice.add(nameArr[i]);
    }
    sourceEventSetChoice.setVisible(true);
  }

  /**
   * A null bean is ignored. The Choice is moved only when the bean is in the available list,
   * matched by identity.
   */
  public void setSource(Object inBean) {
    if (inBean == null) {
      return;
    }
    eh.setSource(inBean);
    int n = eh.getBeanIndex(inBean);
    if (n >= 0) {
      sourceChoice.select(n);
    }
  }

  public void setTarget(Object inBean) {
    eh.setTarget(inBean);
    int n = eh.getBeanIndex(inBean);
    if (n >= 0) {
      targetChoice.select(n);
    }
  }

  public void initializeEventChoice() {
    sourceEventChoice.removeAll();
    String[] nameArr = eh.getCurrentEventNames();
    debug("initializeEventChoice, " + nameArr);
    if (nameArr == null) {
      return;
    }
    // avoid flicker and validation:
    sourceEventChoice.setVisible(false);
    for (int i = 0; i < nameArr.length; i++) {
      sourceEventChoice.add(nameArr[i]);
    }
    sourceEventChoice.setVisible(true);
  }

  /**
   * The handler defaults both source and target to the first bean. Both Choices list the beans in
   * availableBeans order, so index i in either Choice means availableBeans[i].
   */
  public void initializeSourceTargetChoice(Object[] availableBeans) {
    sourceChoice.removeAll();
    targetChoice.removeAll();
    eh.setAvailableBeans(availableBeans);
    String[] nameArr = eh.getCurrentBeanNames();
    debug("initializeSourceTargetChoice, " + nameArr);
    if (nameArr == null) {
      return;
    }
    // avoid flicker and validation:
    sourceChoice.setVisible(false);
    targetChoice.setVisible(false);

    // send the title/displayname of the bean not the classname to the Choice box:
    // because the same object can have different titles now, check for duplicates
    // and append a counter if needed:
    Vector names = new Vector();
    for (int i = 0; i < nameArr.length; i++) {
      String displayName = nameArr[i];
      String uniqueName = displayName;
      // Display names may repeat, e.g. "Button", "Button", "Button" becomes "Button", "Button<2>",
      // "Button<3>".
      if (names.contains(displayName)) {
        int counter = 2; // if there's a duplicate, first one will get a "<2>" appended
        // Takes the lowest unused counter, so a bean already titled "Button<2>" pushes the next
        // duplicate to "Button<3>".
        while (names.contains(uniqueName + "<" + counter + ">")) {
          counter++;
        }
        uniqueName = uniqueName + "<" + counter + ">";
        names.addElement(uniqueName);
      } else {
        names.addElement(displayName);
      }
      sourceChoice.add(uniqueName);
      targetChoice.add(uniqueName);
    }

    sourceChoice.setVisible(true);
    targetChoice.setVisible(true);
  }

  /**
   * Order follows the handler: argument-compatible methods first, then void no-arg methods, each
   * group by name.
   */
  public void initializeTargetMethodChoice() {
    targetMethodChoice.removeAll();
    String[] nameArr = eh.getTargetMethodNames();
    debug("initializeTargetMethodChoice, " + nameArr);
    if (nameArr == null) {
      return;
    }

    // avoid flicker and validation:
    targetMethodChoice.setVisible(false);
    for (int i = 0; i < nameArr.length; i++) {
      targetMethodChoice.addItem(nameArr[i]);
    }
    targetMethodChoice.setVisible(true);
  }

  /**
   * The order matters. Each step reads the selection of a Choice rebuilt just before it, and a
   * freshly filled Choice selects its first item. With no events listed, setEvent is skipped, the
   * listener method stays null and no target methods are offered. Apply is enabled exactly when a
   * target method is listed.
   */
  protected void initializeFromEventSet() {
    int n;
    n = sourceEventSetChoice.getSelectedIndex();
    if (n >= 0) {
      eh.setEventSet(n);
    }

    initializeEventChoice();
    n = sourceEventChoice.getSelectedIndex();
    if (n >= 0) {
      eh.setEvent(n);
    }

    eh.setTarget();
    initializeTargetMethodChoice();
    n = targetMethodChoice.getSelectedIndex();
    applyButton.setEnabled(n >= 0);
  }

  /**
   * You should only have to call this once after
   * the various choice menus are initially setup.
   */
  public synchronized void setVisible(boolean b) {
    if (b) {
      // initialize the box so the size will be preserved:
      initializeEventSetChoice();
      initializeFromEventSet();
      setResizable(false);
      super.setVisible(b);
      closeButton.requestFocus();
      printCurrentSelection();
      debug("listbox size is: " + listbox.getSize());
    } else {
      super.setVisible(b);
    }
  }

  /**
   * Column 3 is a plain string spacer with no set width. The row's six entries line up with the
   * six column titles.
   */
  public void createComponents() {
    this.setLayout(new BorderLayout());
    listbox = new MultiColumnListbox2(this);
    listbox.setHorizontalScrollbarVisible(false);
    currentSelectionLabel = new Label("no selection", Label.CENTER);

    String[] columnTitles = {"Source", "Event Sets", "Source Event", " ", "Target", "Target Method"};
    listbox.addColumns(columnTitles);
    (listbox.getColumnInfo(0)).setWidth(125);
    (listbox.getColumnInfo(1)).setWidth(150);
    (listbox.getColumnInfo(2)).setWidth(150);
    (listbox.getColumnInfo(4)).setWidth(125);
    (listbox.getColumnInfo(5)).setWidth(150);

    targetChoice = new Choice();
    sourceChoice = new Choice();
    sourceEventSetChoice = new Choice();
    sourceEventChoice = new Choice();
    targetMethodChoice = new Choice();

    Object[] editableComponents = {sourceChoice, sourceEventSetChoice, sourceEventChoice, " ", targetChoice, targetMethodChoice};

    listbox.addRow(editableComponents);

    Panel buttonPanel = new Panel();

    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 10));
    buttonPanel.add(closeButton = new Button("Close"));
    buttonPanel.add(applyButton = new Button("Apply"));
    // Stays disabled until a target method is selected.
    applyButton.setEnabled(false);

    add(listbox, BorderLayout.NORTH);
    add(currentSelectionLabel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    // One handler serves every control and tells them apart by event source.
    closeButton.addActionListener(eh);
    applyButton.addActionListener(eh);

    sourceChoice.addItemListener(eh);
    targetChoice.addItemListener(eh);
    sourceEventSetChoice.addItemListener(eh);
    sourceEventChoice.addItemListener(eh);
    targetMethodChoice.addItemListener(eh);

    addWindowListener(eh);
  }

  /**
   * This is called by the eventhandler every time some event
   * causes the selection state of the dialog to change.  It
   * shows the current source, event, target and target method
   * in the selection label.
   */
  protected void printCurrentSelection() {
    String unknown = "?";
    String source = sourceChoice.getSelectedItem();
    String event = sourceEventChoice.getSelectedItem();
    String target = targetChoice.getSelectedItem();
    String method = targetMethodChoice.getSelectedItem();

    if (source == null) {
      source = unknown;
    }
    if (event == null) {
      event = unknown;
    }
    if (target == null) {
      target = unknown;
    }
    if (method == null) {
      method = unknown;
    }

    currentSelectionLabel.setText(source + " sends " + event + " to " + target + "." + method);
  }

  private static boolean debug = false;

  private static void debug(String s) {
    if (debug) {
      System.err.println("EventTargetDialog:: " + s);
    }
  }
}
