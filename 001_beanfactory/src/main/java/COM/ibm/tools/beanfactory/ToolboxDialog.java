/*
 * Modal dialog that switches the ToolBox to a palette named by the user, creating that palette if
 * it is new. Typing in the text field enables Add. Pressing Add or Enter in the field passes the
 * text to the ToolBox's setCurrentButtonPanel and disables Add again. Ok closes the dialog.
 */
package COM.ibm.tools.beanfactory;

import COM.taligent.widget.BorderPanel;

import java.awt.BorderLayout;
import java.awt.Button;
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
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.ResourceBundle;

/**
 * This class implements a dialog for creating a new "palette"
 *
 */

public class ToolboxDialog extends Dialog implements ActionListener, TextListener
{
    public ToolboxDialog(Frame f, ToolBox toolbox, ResourceBundle rb)
    {
        // The final true makes the dialog modal, and the title comes from the resource bundle.
        super(f, rb.getString("ToolboxDialog"), true);
        setBackground(Color.lightGray);
        setLayout(new BorderLayout(0, 0));

        frame = f;
        this.toolbox = toolbox;
        new WindowCloser(this);

        Container north = new BorderPanel(rb.getString("ToolboxDialogP"));
        okButton = new Button(rb.getString("Ok"));
        addButton = new Button(rb.getString("Add"));
        toolboxPaletteTF = new TextField(20);
        toolboxPaletteL = new Label(rb.getString("ToolboxDialogL"));

        okButton.addActionListener(this);
        addButton.addActionListener(this);
        toolboxPaletteTF.addActionListener(this);
        toolboxPaletteTF.addTextListener(this);

        north.add(toolboxPaletteL);
        north.add(toolboxPaletteTF);
        north.add(addButton);
        Panel south = new Panel();
        south.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 10));
        south.add(okButton);

        add(north, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    public void setVisible(boolean b)
    {
        if (b)
        {
            // Add starts disabled on every show, so it is enabled only after the user edits the
            // field.
            addButton.setEnabled(false);
            pack();
            BeanFactoryUtil.centerOnScreen(this);
            setResizable(false);
        }
        super.setVisible(b);
    }

    public Dimension getMinimumSize()
    {
        return new Dimension(200, 100);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object o = e.getSource();
        String newpalette = toolboxPaletteTF.getText();
        // Empty text is ignored. Ok never meets this first test, so it always reaches dispose,
        // even when the field holds text.
        if ((newpalette != null) && (newpalette.length()!=0) && (o == addButton || o == toolboxPaletteTF))
        {
            debug("new palette name is : " + newpalette + "," + newpalette.length());
            // An unknown name such as "Mine" gets a new FlowLayout panel and a new Choice entry
            // through getButtonPanel before it is shown.
            toolbox.setCurrentButtonPanel(newpalette);
            // Add stays disabled until the text changes again, so the same name is not submitted
            // twice by the button.
            addButton.setEnabled(false);
        }
        else if (o == okButton)
            dispose();
    }

    public void textValueChanged(TextEvent e)
    {
        // Only the text field's events enable Add, and only when it is currently disabled.
        if ((e.getSource() == toolboxPaletteTF) && (!addButton.isEnabled()))
            addButton.setEnabled(true);
    }

    Frame frame;
    TextField toolboxPaletteTF;
    Label toolboxPaletteL;
    Button okButton;
    Button addButton;


    ToolBox toolbox;

    private static boolean debug = false;

    private static void debug(String msg)
    {
        if (debug)
            System.err.println("ToolboxDialog:: " + msg);
    }

}
