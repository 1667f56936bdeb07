package COM.ibm.tools.beanfactory;

import COM.taligent.widget.BorderPanel;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

/** This class represents the modal dialog used to edit the grid options
  * of a BeanFactoryCanvas.
  *
  * A GridDialog looks as follows:
  *    +---------------------+
  *    | Grid Options  [x]   |
  *    | ------------------- |
  *    | | [Grid Size ___ ]| |
  *    | | [Show Grid []   | |
  *    | | [Snap to Grid[] | |
  *    | ------------------- |
  *    |        [ Ok ]       |
  *    +---------------------+
  */
public class GridDialog extends Dialog implements ActionListener, ItemListener {
  
  private static boolean debug = false;

  Frame frame;
  BorderPanel gridOptionPanel;
  TextField gridSizeTF;
  Label gridSizeL;
  Checkbox showGridCB;
  Checkbox snapToGridCB;
  BeanFactoryCanvas canvas;
  Button okButton;

  public GridDialog(Frame frame, BeanFactoryCanvas canvas, ResourceBundle options) {
    // The dialog is modal, so showing it blocks input to the owner frame until it is disposed.
    // Every label comes from the bundle, which must hold each key used here.
    super(frame, options.getString("GridDialog"), true);

    this.canvas = canvas;
    setBackground(Color.lightGray);
    setLayout(new BorderLayout(0, 0));

    this.frame = frame;
    // Close dialog window when user chooses window Close
    new WindowCloser(this);
                                               
    gridOptionPanel = new BorderPanel(options.getString("GridDialogPanel"));
    okButton = new Button(options.getString("Ok"));
    gridSizeTF = new TextField(5);
    gridSizeL = new Label(options.getString("GridDialogSize"));
    showGridCB = new Checkbox(options.getString("GridDialogShow"));
    snapToGridCB = new Checkbox(options.getString("GridDialogSnap"));

    // Initialize state of widgets
    showGridCB.setState(this.canvas.isGridOn());
    // The widgets start from the canvas's current settings, so reopening the dialog shows the
    // values now in force.
    snapToGridCB.setState(this.canvas.isSnapToGrid());
    gridSizeTF.setText(String.valueOf(this.canvas.getGridSize()));
    
    // Note dialog is the listener of all status changes
    okButton.addActionListener(this);
    // The grid size is applied only when Return is pressed in the text field. Pressing Ok with
    // edited but unconfirmed text drops the edit.
    gridSizeTF.addActionListener(this);
    // Checkbox changes reach the canvas at once, and there is no cancel to undo them.
    showGridCB.addItemListener(this);
    snapToGridCB.addItemListener(this);

    // Add the option widgets to the option panel
    gridOptionPanel.add(gridSizeL);
    gridOptionPanel.add(gridSizeTF);
    gridOptionPanel.add(showGridCB);
    gridOptionPanel.add(snapToGridCB);

    // Put ok in its own panel, to center it
    Panel okPanel = new Panel();
    okPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 10));
    okPanel.add(okButton);

    add(gridOptionPanel, "Center");
    add(okPanel, "South");
  }
  /** Show this window. */
  public void setVisible(boolean state) {
    if (state) {
      //
      // Set up location and show window
      //
      pack();
      setLocation(frame.getLocation().x + (frame.getSize().width - getSize().width) / 2,
                     frame.getLocation().y + (frame.getSize().height - getSize().height) / 2);
      setResizable(false);
      requestFocus();
    }
    super.setVisible(state);
  }
  /** Called by AWT to determine our size. */
  public Dimension getMinimumSize() { return new Dimension(200, 100); }

  /** Method for processing status changes in widgets. If events were fired by the
    * showGridCB widget then we forward that event to the BeanFactoryCanvas. The same
    * is true for Snap to Grid
    *
    * @param	ie	Item event information. */
  public void itemStateChanged(ItemEvent ie) {
    Object source = ie.getSource();
    if (source == showGridCB) {
      canvas.setGridOn(ie.getStateChange() == ItemEvent.SELECTED);
    } else if (source == snapToGridCB) {
      canvas.setSnapToGrid(ie.getStateChange() == ItemEvent.SELECTED);
    }
  }
  /** Called from AWT to handle action events, like a user pressing the RETURN key while the
    * cursor is in the textfield (sends us an ActionEvent). The Ok button also sends action events here.
    * The textfield delivers the new grid size; the Ok button closes the dialog.
    *
    * @param	ae	Action event information. */
  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    String command = ae.getActionCommand();
    // Empty text is ignored. Text that is not a positive number is refused: the field shows the
    // grid size in force again (the grid is drawn and snapped in steps of that size).
    if ((source == gridSizeTF) && !"".equals(command)) {
      int newGrid;
      try {
        newGrid = Integer.parseInt(command);
      } catch (NumberFormatException e) {
        newGrid = 0;
      }
      debug("new gridSize is : " + newGrid);
      if (newGrid > 0)
        canvas.setGridSize(newGrid);
      else
        gridSizeTF.setText(String.valueOf(canvas.getGridSize()));
    } else if (source == okButton) {
      // If user chooses Ok we destroy this window.
      dispose();
    }
  }
  /**
   * Output goes to stderr only while the static flag is true.
   */
  private static void debug(String s) { if (debug) System.err.println("GridDialog:: " + s); }
}
