// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the GUI handler of a controller. It builds the File, Edit, View and Help menus (subclasses add to
// them through the handleCreate... hooks) and handles their items: New, Open, Save, Save As and
// Exit through the controller's fileIn/fileOut; Undo and Redo through the command processor; Cut,
// Copy, Paste, Delete and Select All through the model selection, copying deeply through the
// stream pair registered with ApplicationResources. Tool button hover shows the help text in the
// status bar.
package COM.ibm.desktop;

import COM.ibm.glue.ApplicationResources;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class GUIHandler implements ActionListener, ItemListener, WindowListener, MouseListener {
    private ComponentController controller;
    private ResourceBundle labels = ResourceBundle.getBundle("COM.ibm.desktop.Resources");
    private MenuItem newItem, openItem, saveItem, saveAsItem, exitItem;
    private MenuItem undoItem, redoItem, cutItem, copyItem, pasteItem, deleteItem, selectAllItem;
    private MenuItem aboutItem;
    private String fileName;
    private DataFlavor[] clipFlavors;
    private Object clipData;

    public GUIHandler(ComponentController controller) {
        this.controller = controller;
    }

    public ComponentController getComponentController() {
        return controller;
    }

    public ModelView getView() {
        return controller.getView();
    }

    public ModelSelection getModelSelection() {
        return controller.getModelSelection();
    }

    public ComponentFrame getComponentFrame() {
        return controller.getComponentFrame();
    }

    public String getApplicationName() {
        ResourceBundle rb = controller.getResourceBundle();
        try {
            if (rb != null)
                return rb.getString("Application");
        } catch (MissingResourceException e) {
        }
        String name = controller.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public void addAndDo(Command command) {
        controller.addAndDo(command);
    }

    private MenuItem item(Menu menu, String key, int shortcut) {
        MenuItem mi = shortcut == 0 ? new MenuItem(labels.getString(key))
                                    : new MenuItem(labels.getString(key), new MenuShortcut(shortcut));
        mi.addActionListener(this);
        menu.add(mi);
        return mi;
    }

    /** File menu: New, Open, Save, Save As (indexes 0 to 3), a separator and Exit. */
    protected Menu handleCreateFileMenu() {
        Menu menu = new Menu(labels.getString("File"));
        newItem = item(menu, "New", 'N');
        openItem = item(menu, "Open", 'O');
        saveItem = item(menu, "Save", 'S');
        saveAsItem = item(menu, "SaveAs", 0);
        menu.addSeparator();
        exitItem = item(menu, "Exit", 0);
        return menu;
    }

    protected Menu handleCreateEditMenu() {
        Menu menu = new Menu(labels.getString("Edit"));
        undoItem = item(menu, "Undo", 'Z');
        redoItem = item(menu, "Redo", 'Y');
        menu.addSeparator();
        cutItem = item(menu, "Cut", 'X');
        copyItem = item(menu, "Copy", 'C');
        pasteItem = item(menu, "Paste", 'V');
        deleteItem = item(menu, "Delete", 0);
        menu.addSeparator();
        selectAllItem = item(menu, "SelectAll", 'A');
        return menu;
    }

    protected Menu handleCreateViewMenu() {
        return new Menu(labels.getString("View"));
    }

    protected Menu handleCreateHelpMenu() {
        Menu menu = new Menu(labels.getString("Help"));
        aboutItem = item(menu, "About", 0);
        return menu;
    }

    /** Hook for further menus. */
    protected void handleCreateMenus(MenuBar menuBar) {
    }

    /** Hook for the tool bar's buttons. */
    protected void handleCreateToolButtons(TToolBar toolBar) {
    }

    protected void handleExit() {
        ComponentFrame frame = getComponentFrame();
        if (frame != null)
            frame.dispose();
        if (ComponentController.isApplicationMain())
            System.exit(0);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        try {
            if (source == newItem) handleNew();
            else if (source == openItem) handleOpen();
            else if (source == saveItem) handleSave();
            else if (source == saveAsItem) handleSaveAs();
            else if (source == exitItem) handleExit();
            else if (source == undoItem) controller.getCommandProcessor().undo();
            else if (source == redoItem) controller.getCommandProcessor().redo();
            else if (source == cutItem) handleCut();
            else if (source == copyItem) handleCopy();
            else if (source == pasteItem) handlePaste();
            else if (source == deleteItem) addAndDo(new EditCommand(EditCommand.DELETE, "Delete", null));
            else if (source == selectAllItem) handleSelectAll();
            else if (source == aboutItem) handleAbout();
        } catch (Exception ex) {
            new ExceptionDialog(getComponentFrame(), "Command failed", ex);
        }
    }

    public void itemStateChanged(ItemEvent e) {
    }

    protected void handleNew() {
        ModelSelection sel = getModelSelection();
        if (sel != null) {
            sel.selectAll();
            if (sel.canDelete())
                sel.delete();
        }
        try {
            Model m = controller.getModel();
            controller.setModel(m == null ? new Model() : (Model) m.getClass().getDeclaredConstructor().newInstance());
        } catch (Exception ex) {
            new ExceptionDialog(getComponentFrame(), "Can't create a new model", ex);
        }
        if (controller.getCommandProcessor() != null)
            controller.getCommandProcessor().reset();
        fileName = null;
    }

    private String extension() {
        Model m = controller.getModel();
        return m == null ? "mdl" : m.getFileExtension();
    }

    protected void handleOpen() throws Exception {
        FileDialog fd = new FileDialog(getComponentFrame(), labels.getString("Open"), FileDialog.LOAD);
        fd.setFile("*." + extension());
        fd.setVisible(true);
        if (fd.getFile() == null)
            return;
        String path = new File(fd.getDirectory(), fd.getFile()).getPath();
        controller.fileIn(path);
        fileName = path;
    }

    protected void handleSave() throws Exception {
        if (fileName == null)
            handleSaveAs();
        else
            controller.fileOut(fileName);
    }

    protected void handleSaveAs() throws Exception {
        FileDialog fd = new FileDialog(getComponentFrame(), labels.getString("SaveAs"), FileDialog.SAVE);
        fd.setFile("*." + extension());
        fd.setVisible(true);
        if (fd.getFile() == null)
            return;
        String path = new File(fd.getDirectory(), fd.getFile()).getPath();
        if (!path.endsWith("." + extension()))
            path = path + "." + extension();
        controller.fileOut(path);
        fileName = path;
    }

    protected void handleCopy() throws Exception {
        ModelSelection sel = getModelSelection();
        if (sel == null || sel.isEmpty())
            return;
        DataFlavor[] flavors = sel.getTransferDataFlavors();
        clipData = ApplicationResources.self().copy(sel.getTransferData(flavors[0]));
        clipFlavors = flavors;
    }

    protected void handleCut() throws Exception {
        handleCopy();
        addAndDo(new EditCommand(EditCommand.DELETE, "Cut", null));
    }

    protected void handlePaste() throws Exception {
        if (clipData == null)
            return;
        final DataFlavor[] flavors = clipFlavors;
        final Object data = ApplicationResources.self().copy(clipData);
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return flavors;
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return f.equals(flavors[0]);
            }

            public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(f))
                    throw new UnsupportedFlavorException(f);
                return data;
            }
        };
        addAndDo(new EditCommand(EditCommand.PASTE, "Paste", t));
    }

    protected void handleSelectAll() {
        ModelSelection sel = getModelSelection();
        if (sel != null)
            sel.selectAll();
    }

    protected void handleAbout() {
        ResourceBundle rb = controller.getResourceBundle();
        Dialog about = new Dialog(getComponentFrame(), labels.getString("About"), true);
        Panel text = new Panel(new GridLayout(0, 1));
        text.add(new Label(getApplicationName(), Label.CENTER));
        for (String key : new String[] {"Version", "Copyright"}) {
            try {
                text.add(new Label(rb.getString(key), Label.CENTER));
            } catch (Exception e) {
            }
        }
        about.add(text, BorderLayout.CENTER);
        Panel p = new Panel(new FlowLayout());
        Button ok = new Button(labels.getString("OK"));
        ok.addActionListener(ev -> about.dispose());
        p.add(ok);
        about.add(p, BorderLayout.SOUTH);
        about.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                about.dispose();
            }
        });
        about.pack();
        about.setVisible(true);
    }

    /** Delete (and Cut) and Paste as undoable commands on the model selection. */
    class EditCommand extends Command {
        static final int DELETE = 0;
        static final int PASTE = 1;
        private int op;
        private Transferable trans;
        private Object data;

        EditCommand(int op, String name, Transferable trans) {
            super(name);
            this.op = op;
            this.trans = trans;
        }

        public boolean handleCanDo() {
            ModelSelection sel = getModelSelection();
            return sel != null && (op == DELETE ? sel.canDelete() : sel.canPasteFrom(trans));
        }

        protected void handleDo() {
            ModelSelection sel = getModelSelection();
            data = op == DELETE ? sel.delete() : sel.pasteFrom(trans);
        }

        protected void handleUndo() {
            if (op == DELETE)
                getModelSelection().undoDelete(data);
            else if (data != null)
                getModelSelection().undoPaste(data);
        }

        protected void handleRedo() {
            handleDo();
        }
    }

    public void windowClosing(WindowEvent e) {
        Window w = e.getWindow();
        if (w == getComponentFrame())
            handleExit();
        else
            w.dispose();
    }

    public void windowOpened(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}

    public void mouseEntered(MouseEvent e) {
        if (e.getSource() instanceof TToolButton && getComponentFrame() != null)
            getComponentFrame().getStatusBar().setStatus(((TToolButton) e.getSource()).getHelpText());
    }

    public void mouseExited(MouseEvent e) {
        if (e.getSource() instanceof TToolButton && getComponentFrame() != null)
            getComponentFrame().getStatusBar().unsetStatus();
    }

    public void mouseClicked(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
}
