/*
 * Edits the project settings held in BeanFactory.projectinfo. setVisible(true) fills the fields
 * from it and resets the answer. Because the dialog is modal, that call returns only after a
 * button or a window close disposes the dialog, and the caller then reads getAnswer.
 */
package COM.ibm.tools.beanfactory;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;

/**
 * Modal dialog asking for the composite bean's name, package, project folder and icon. OK sets
 * them in BeanFactory.projectinfo (answer 1); Cancel leaves it (answer 2). The project folder
 * follows the package (working folder plus package path) until it is edited by hand.
 */
class ProjectInfoDialog extends Dialog implements ActionListener, TextListener {
    static final int OK = 1;
    static final int CANCEL = 2;

    private TextField nameField = new TextField(30);
    private TextField packageField = new TextField(30);
    private TextField dirField = new TextField(30);
    private TextField iconField = new TextField(30);
    private Button okButton = new Button("OK");
    private Button cancelButton = new Button("Cancel");
    private int answer = CANCEL;

    ProjectInfoDialog(Frame parent) {
        // Without a parent, a new hidden frame becomes the owner.
        super(parent != null ? parent : new Frame(), "Composite Bean", true);
        // Closing the window disposes it without touching projectinfo, so it counts as Cancel.
        new WindowCloser(this);
        setLayout(new BorderLayout());
        Panel fields = new Panel(new GridLayout(4, 2, 5, 5));
        fields.add(new Label("Bean name"));
        fields.add(nameField);
        fields.add(new Label("Package"));
        fields.add(packageField);
        fields.add(new Label("Project folder"));
        fields.add(dirField);
        fields.add(new Label("Icon"));
        fields.add(iconField);
        add(fields, BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        packageField.addTextListener(this);
        pack();
    }

    /** The project folder follows the package until it is edited by hand. */
    public void textValueChanged(TextEvent e) {
        String text = dirField.getText();
        // Any folder text that begins with the working folder plus a separator is treated as
        // derived and rewritten: with working folder /home/u and package a.b, the field becomes
        // /home/u/a/b on Unix.
        if (text.length() == 0 || text.startsWith(folderFor("")))
            dirField.setText(folderFor(packageField.getText()));
    }

    /** The working folder plus the package's path. */
    static String folderFor(String packageName) {
        String user = System.getProperty("user.dir");
        // An empty package gives just the working folder with a trailing separator.
        return packageName.length() == 0 ? user + File.separator
                                         : user + File.separator + packageName.replace('.', File.separatorChar);
    }

    public void setVisible(boolean b) {
        if (b) {
            BeanFactoryProjectInfo info = BeanFactory.projectinfo;
            nameField.setText(info.getProjectName());
            packageField.setText(info.getPackageName());
            String dir = info.getProjectDir();
            // A project folder equal to the bare working folder is shown as the folder derived
            // from the package, so it goes on following the package.
            dirField.setText(dir.equals(System.getProperty("user.dir")) ? folderFor(info.getPackageName()) : dir);
            iconField.setText(info.getProjectIcon());
            // Reset on every showing, so an OK from an earlier showing is not reported again.
            answer = CANCEL;
        }
        super.setVisible(b);
    }

    public int getAnswer() {
        return answer;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            BeanFactoryProjectInfo info = BeanFactory.projectinfo;
            // Values are trimmed before they are stored.
            info.setProjectName(nameField.getText().trim());
            info.setPackageName(packageField.getText().trim());
            info.setProjectDir(dirField.getText().trim());
            info.setProjectIcon(iconField.getText().trim());
            answer = OK;
        } else {
            answer = CANCEL;
        }
        // Disposing the dialog ends the modal wait in setVisible.
        dispose();
    }
}
