// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the controller that joins a model, its selection, its view, a GUI handler (menus, tool bar,
// window events) and a command processor. setView builds the frame (menus from the GUI handler's
// hooks, tool bar, status bar), puts the view in it and then calls the view's initialize().
package COM.ibm.desktop;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

public class ComponentController extends Panel implements ModelSelectionOwner {
    private static boolean applicationMain;

    private transient Model model;
    private transient GUIHandler guiHandler;
    private transient ICommandProcessor commandProcessor;
    private transient ResourceBundle resourceBundle;
    private transient ModelSelection modelSelection;
    private transient ModelView view;
    private transient ComponentFrame frame;
    private transient Vector selectionListeners = new Vector();

    /** Shows the image (a resource of c) centred on the screen and takes it down after the given seconds. */
    public static void showSplashScreen(Class c, String image, int seconds) {
        URL url = c.getResource(image);
        if (url == null) {
            System.err.println("Can't find " + image);
            return;
        }
        final Image img = Toolkit.getDefaultToolkit().getImage(url);
        final Window w = new Window(new Frame());
        Canvas picture = new Canvas() {
            public void paint(Graphics g) {
                g.drawImage(img, 0, 0, getSize().width, getSize().height, this);
            }
        };
        MediaTracker mt = new MediaTracker(picture);
        mt.addImage(img, 0);
        try {
            mt.waitForAll(2000);
        } catch (InterruptedException e) {
        }
        int width = Math.max(img.getWidth(null), 320);
        int height = Math.max(img.getHeight(null), 200);
        w.add(picture, BorderLayout.CENTER);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        w.setBounds((screen.width - width) / 2, (screen.height - height) / 2, width, height);
        w.setVisible(true);
        final long millis = seconds * 1000L;
        Thread t = new Thread("splash") {
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                }
                w.getOwner().dispose();     // and so the splash window, its owned window
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public static void setApplicationMain(boolean main) {
        applicationMain = main;
    }

    public static boolean isApplicationMain() {
        return applicationMain;
    }

    /** The controller of the view, frame or controller that holds c. */
    public static ComponentController lookupComponentController(Component c) {
        for (Component p = c; p != null; p = p.getParent()) {
            if (p instanceof ComponentController)
                return (ComponentController) p;
            if (p instanceof ModelView && ((ModelView) p).getComponentController() != null)
                return ((ModelView) p).getComponentController();
            if (p instanceof ComponentFrame)
                return ((ComponentFrame) p).getComponentController();
        }
        return null;
    }

    public void setModel(Model newModel) {
        if (model != null)
            model.setComponentController(null);
        model = newModel;
        if (model != null)
            model.setComponentController(this);
        if (modelSelection != null)
            modelSelection.setModel(model);
    }

    public Model getModel() {
        return model;
    }

    public void setGUIHandler(GUIHandler handler) {
        guiHandler = handler;
    }

    public GUIHandler getGUIHandler() {
        return guiHandler;
    }

    public void setCommandProcessor(ICommandProcessor processor) {
        commandProcessor = processor;
    }

    public ICommandProcessor getCommandProcessor() {
        return commandProcessor;
    }

    public void setResourceBundle(ResourceBundle bundle) {
        resourceBundle = bundle;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void setModelSelection(ModelSelection selection) {
        modelSelection = selection;
    }

    public ModelSelection getModelSelection() {
        return modelSelection;
    }

    public ModelView getView() {
        return view;
    }

    public ComponentFrame getComponentFrame() {
        return frame;
    }

    /** Builds the frame around the view, then initializes the view; shows the frame if show is true. */
    public void setView(ModelView newView, boolean show) {
        view = newView;
        view.setComponentController(this);
        String title = guiHandler != null ? guiHandler.getApplicationName() : getClass().getName();
        frame = new ComponentFrame(this, title);
        if (guiHandler != null) {
            MenuBar menuBar = new MenuBar();
            menuBar.add(guiHandler.handleCreateFileMenu());
            menuBar.add(guiHandler.handleCreateEditMenu());
            menuBar.add(guiHandler.handleCreateViewMenu());
            guiHandler.handleCreateMenus(menuBar);
            Menu help = guiHandler.handleCreateHelpMenu();
            menuBar.add(help);
            menuBar.setHelpMenu(help);
            frame.setMenuBar(menuBar);
            guiHandler.handleCreateToolButtons(frame.getToolBar());
            frame.addWindowListener(guiHandler);
        }
        frame.add(view, BorderLayout.CENTER);
        frame.pack();
        view.initialize();
        if (show)
            frame.setVisible(true);
    }

    public void addAndDo(Command command) {
        if (commandProcessor != null)
            commandProcessor.addAndDo(command);
    }

    public void addModelSelectionChangeListener(ModelSelectionChangeListener l) {
        if (!selectionListeners.contains(l))
            selectionListeners.addElement(l);
    }

    public void notifyOfModelSelectionChange(ModelSelectionChangeEvent event) {
        if (event.getModelSelection() != modelSelection)
            return;
        if (view != null)
            view.handleModelSelectionChange(event);
        Vector v = (Vector) selectionListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((ModelSelectionChangeListener) v.elementAt(i)).handleModelSelectionChange(event);
    }

    void modelChanged(ModelChangeEvent event) {
        if (view != null)
            view.handleModelChange(event);
    }

    /** File > Open: reads the model from the file. */
    protected void fileIn(String filename) throws ClassNotFoundException, IOException {
        ObjectInputStream in = resources().createInputStream(new FileInputStream(filename));
        try {
            Model m = (Model) in.readObject();
            setModel(m);
            if (commandProcessor != null)
                commandProcessor.reset();
        } finally {
            in.close();
        }
    }

    /** File > Save: writes the model to the file. */
    protected void fileOut(String filename) throws IOException {
        ObjectOutputStream out = resources().createOutputStream(new FileOutputStream(filename));
        try {
            out.writeObject(model);
            out.flush();
            if (model != null)
                model.setModelChanged(false);
        } finally {
            out.close();
        }
    }

    private static COM.ibm.glue.ApplicationResources resources() {
        return COM.ibm.glue.ApplicationResources.self();
    }
}
