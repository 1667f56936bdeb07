package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ComponentController;
import COM.taligent.widget.BorderPanel;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements a Toolbox panel for the BeanFactory program. It provides
 * the buttons used to identify the various bean classes that can be manipulated
 * with the BeanFactory program.
 *
 * @see BeanFactoryView
 * @see InsertThread
 */

class ToolBox extends BorderPanel implements MouseListener, ItemListener, Runnable
{
    private static boolean debug = false;
    public static void main(String[] args) {}
    final static String DefaultPanelName = "Default";
    final static String ControlPanelName = "Controls";

    /**
     * Constructor. Sets up layout manager, creates button panel and choice list,
     * adds awt classes and new thread to load jar file beans
     *
     * @param width  Value passed to the BorderPanel constructor.
     * @param view   BeanFactoryView the ToolBox is in
     */
    public ToolBox(int width, BeanFactoryView view)
    {
        // The width is handed to BorderPanel unchanged; this class never reads it again.
        super(width);
        this.view = view;

        // Stays true until run() has gone through every jar file; callers poll isLoading() before
        // initialize() so that the buttons cover all beans.
        loading = true;

        setLayout(new BorderLayout());
        // Creating the Default panel first also makes "Default" the first entry in toolboxChoice.
        currentButtonPanel = getButtonPanel(DefaultPanelName);

        setBackground(Color.lightGray);
        setPreferredSize(new Dimension(87, 100));

        // The AWT classes are added before the loader thread starts, so they take indices 0 to 8.
        // addButtons() relies on that to put them in the Controls panel.
        for (int i = 0; i < awtClassNames.length; i++) {
                addBeanClass(awtClassNames[i]);
            }
        (new Thread(this)).start();

        add(currentButtonPanel, BorderLayout.CENTER);
        add(toolboxChoice, BorderLayout.NORTH);
        toolboxChoice.addItemListener(this);

        currentButton = null;
        insertThread = null;
    }

    /**
     * Initialize the toolbox with buttons
     *
     */
    public void initialize() { addButtons(); }

    /**
     * To check the status of toolbox initialization
     *
     */
    public boolean isLoading() { return loading; }

    /**
     * One shared callback receives every bean that JarLoader finds in a jar.
     */
    private Helper helper = new Helper();

    class Helper implements DoOnBean
    {
        /**
         * Appends exactly one entry to each of the four parallel vectors, so a button id stays a
         * valid index into all of them.
         */
        public void action(JarInfo jarInfo, BeanInfo beanInfo, String beanName) {
            String label = null;
            Image icon = null;
            BeanDescriptor bd = beanInfo.getBeanDescriptor();
            debug ("Helper.action; beanName: " + beanName);
            debug ("  beanName:  " + beanName);
            debug ("  getName(): " + bd.getName());
            debug ("  getBeanClass(): " + bd.getBeanClass());
            // The BeanInfo describes the named class itself, so its display name and 32x32 colour
            // icon are used.
            if (beanName.equals(bd.getBeanClass().getName())) {
                label = beanInfo.getBeanDescriptor().getDisplayName();
                icon = BeanFactoryUtil.getBestIcon(beanInfo, BeanInfo.ICON_COLOR_32x32);
            }
            else
            {
                // Otherwise the label is the unqualified class name, e.g. "a.b.Foo" gives "Foo",
                // and the icon stays null.
                label = beanName;
                int last = beanName.lastIndexOf('.');
                if (last >= 0) {
                    label = beanName.substring(last+1);
                }
            }
            addWithUniqueName(beanLabels, label);
            beanNames.addElement(beanName);
            beanIcons.addElement(icon);
            beanJars.addElement(jarInfo);
        }

        public void error(String messageString, Exception exception) {
              System.err.println(messageString);
              exception.printStackTrace();
        }
        public void error(String messageString) {
              System.err.println(messageString);
        }
    }

    /**
     * Thread is started from constructor to load and introspect jarfiles
     *
     */
    public void run()
    {
        // Runs on the loader thread started by the constructor.
        ProgressBarDialog pb = new ProgressBarDialog(new Frame(),400,80,"bean loader","Loading bean jar files...",ProgressBarDialog.BLOCK);
        pb.setVisible(true);
        Vector v = getJarNames(BeanFactory.projectinfo.getJarDir());
        for (int i=0; i<v.size(); i++) {
                String s = (String) v.elementAt(i);
                pb.setMessage("Loading jar file " + s);
                // Integer step per jar, e.g. 3 jars advance 33 each, for 99 in total. With no jars
                // the loop body never runs, so there is no division by zero.
                pb.add(100/v.size());
                addBeansInJar(s);
            }

        pb.setVisible(false);
        // The frame was made only to own the dialog; disposing it releases both.
        pb.getOwner().dispose();
        loading = false;
    }

    /**
     * Listen for item (new panel) selection
     *
     */
    public void itemStateChanged(ItemEvent e)
    {
        String item = (String)e.getItem();
        debug("itemstateChanged item: " + item);
        setCurrentButtonPanel(item);
    }

    /**
     * Detach current button panel, attach new one
     *
     * @param name Name of new button panel
     */
    public void setCurrentButtonPanel(String name)
    {
        // Creates the panel and its Choice entry if the name is new.
        Panel newPanel = getButtonPanel(name);
        if (newPanel == currentButtonPanel)
            return;
        if (currentButtonPanel != null)
        {
            debug("setCurrentButtonPanel, removing : " + currentButtonPanel);
            remove(currentButtonPanel);
        }

        currentButtonPanel = newPanel;

        debug("setCurrentButtonPanel, adding : " + newPanel);
        add(currentButtonPanel, BorderLayout.CENTER);
        newPanel.invalidate();
        // Needs a parent, so the ToolBox must already be inside a container.
        getParent().validate();
        // Keeps the Choice in step when the switch comes from code rather than from the Choice
        // itself.
        toolboxChoice.select(name);
    }

    /**
     * Return Panel with specified name. If name not found return new Panel with specified name.
     * Also add new Panel name to Choice component of ToolBox
     *
     * @param name Name of panel
     */
    public Panel getButtonPanel(String name)
    {
        // Never returns null: an unknown name gets a new left-aligned panel that is remembered
        // under that name.
        Panel retPanel = null;

        if (!buttonPanelTable.containsKey(name))
        {
            retPanel = new Panel();
            retPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
            buttonPanelTable.put(name, retPanel);
        }
        // We're going to allow get called to automagically create new panels
        // so it's a good idea to check the Choices to see if we should add
        // a new panel name here;
        int nPanels = toolboxChoice.getItemCount();
        boolean foundPanel = false;
        for (int i=0; i<nPanels; i++)
        {
            if (toolboxChoice.getItem(i).equals(name))
            {
                foundPanel = true;
                break;
            }
        }
        if (!foundPanel)
            toolboxChoice.addItem(name);

        return (Panel)buttonPanelTable.get(name);
    }

    /**
     * Add customization data to Hashtable
     *
     * @param t Hashtable containing customization data
     */
    public void setConfigData(Hashtable t) { toolboxConfigTable = t; }

    /**
     * Add Buttons for beans to Toolbox Panel
     *
     */
    public void addButtons()
    {
        Panel defaultPanel = getButtonPanel(DefaultPanelName);
        Panel controlPanel = getButtonPanel(ControlPanelName);

        Panel dstPanel = null;

        debug("toolboxConfigTable: " + toolboxConfigTable);

        // Index i is also the button id, so each bean is placed in the same order as the vectors.
        for (int i=0; i<beanNames.size(); i++)
        {
            dstPanel = defaultPanel;
            // Manually stick the first N classes in the Controls panel
            // (N corresponds to the 9 AWT classes for the moment)
            // The rest get stuck into their appropriate panels
            if (i < 9)
                dstPanel = controlPanel;
            else if (toolboxConfigTable != null)
            {
                debug("checking customizer table");
                // The config table is keyed by the jar file name without its path, and its value
                // is a panel name. A jar with no entry goes to Default.
                String beanJarName = BeanFactoryUtil.stripPath(((JarInfo)beanJars.elementAt(i)).getJarName());
                debug("  jarname is:" + beanJarName);
                String dst  = (String)toolboxConfigTable.get(beanJarName);
                debug("  panelname is:" + dst);
                if (dst != null)
                    dstPanel = getButtonPanel(dst);
            }
            addButton(i, dstPanel);
        }
    }

    /**
     * Adds a single Button to Toolbox Panel
     *
     * @param index Index in beanNames Vector of bean
     * @param panel Panel button is added to
     */
    public void addButton(int index, Panel panel)
    {
        // The button id is the bean's index into beanNames, beanIcons, beanLabels and beanJars.
        FloatingText ft = view.getFloatingText();
        Image im = (Image)beanIcons.elementAt(index);
        String tip = (String)beanLabels.elementAt(index);
        ImageButton b = new ImageButton(im, index, ft, tip);
        b.setIsToggle(true);
        b.setSize(36,36);
        debug("adding button to : " + panel );
        panel.add(b);
        b.addMouseListener(this);
        // This field is static, so the highest id is shared by every ToolBox instance.
        // syncButtons() continues from it.
        lastButtonId = Math.max(index, lastButtonId);
    }

    /**
     * Add Buttons to ToolBox if there are new entries in beanNames Vector
     *
     * @return boolean True if buttons were added else false
     */
    public boolean syncButtons()
    {
        boolean retval = false;
        // Only beans appended since the last button was added get a button.
        int start = lastButtonId + 1;
        currentButtonPanel.invalidate();

        for (int i=start; i<beanNames.size(); i++) {
            retval = true;
            debug("syncButtons adding button: " + i + "of " + beanNames.size());
            addButton(i, currentButtonPanel);
            if (toolboxConfigTable == null)
                toolboxConfigTable = new Hashtable();
            String beanJarName = BeanFactoryUtil.stripPath(((JarInfo)beanJars.elementAt(i)).getJarName());
            String val = toolboxChoice.getSelectedItem();
            // Records the panel chosen for the jar so that writeConfigData() saves it.
            toolboxConfigTable.put(beanJarName, val);
        }

        validate();
        return retval;
    }

    /**
     * Return preferred dimension of ToolBox
     *
     */
    public Dimension getPreferredSize()
    {
        return preferredSize;
    }

    /**
     * Set preferred dimension of ToolBox
     *
     * @param dim Dimension
     */
    public void setPreferredSize(Dimension dim)
    {
        preferredSize = dim;
    }

    /**
     * Format strings so that they are unique
     *
     * @param v Vector to add strings to
     * @param s String to add
     */
    void addWithUniqueName(Vector v, String s) {
        // Always appends exactly one element, which keeps beanLabels the same length as the other
        // vectors. Adding "Foo" three times gives "Foo", "Foo<2>", "Foo<3>".
        if  (!v.contains(s)) {
            debug("adding " + s);
            v.addElement(s);
        }
        else {
            int i = 2;
            while (v.contains(s+"<"+i+">")) {
                i++;
            }
            debug("adding " + s+"<"+i+">");
            v.addElement(s+"<"+i+">");
    }
    }

    /**
     * Writes customization data stored in Hashtable maintained in ToolBox
     *
     */
    protected void writeConfigData(OutputStream out)
    {
        // toolboxConfigTable must already be set, by setConfigData() or syncButtons(). Each entry
        // is written as "jar:panel".
        int count = toolboxConfigTable.size() - 1;
        Enumeration e = toolboxConfigTable.keys();
        // keys() and elements() of an unchanged Hashtable enumerate in the same order, so jar and
        // panel belong to the same entry.
        Enumeration f = toolboxConfigTable.elements();
        PrintWriter pw = new PrintWriter(out);
        pw.println("# BeanFactory Toolbox configuration:");

        for (int i = 0; i <= count; i++) {
                String jar = (e.nextElement()).toString();
                String panel = (f.nextElement()).toString();
                pw.println(jar + ":" + panel);
        }
        // Closing the PrintWriter also closes the stream that was passed in.
        pw.close();
    }

    /**
     * Add beans in the jar to the ToolBox
     *
     * @param jarName Name of jarfile
     */
    synchronized void addBeansInJar(String jarName)
    {
        debug("adding jarfile: " + jarName);
        JarLoader.loadJarDoOnBean(jarName, helper);
    }

    /**
     * Add bean class to the ToolBox
     *
     * @param className Name of bean class
     */
    synchronized void addBeanClass(String className)
    {
        BeanInfo binfo;
        Class beanClass;

        // A class that cannot be loaded, or has no BeanInfo, is skipped before any vector is
        // touched, so the vectors stay aligned.
        try { beanClass = Class.forName(className); }
        catch (Exception e) {
            System.err.println ("Toolbox: couldn't instantiate "+className);
            return;
        }

        // Duplicates are detected by fully qualified class name.
        if (beanNames.contains(className)) {
            debug("already loaded: " + className);
            return;
        }

        String menuLabel = null;
        Image buttonImage = null;

        try {binfo = Introspector.getBeanInfo(beanClass);}
        catch (Exception e) {
            System.err.println ("Toolbox: couldn't find BeanInfo for "+className);
            e.printStackTrace();
            return;
        }
        debug("adding beanclass: " + className);
        menuLabel = binfo.getBeanDescriptor().getDisplayName();
        buttonImage = BeanFactoryUtil.getBestIcon(binfo, BeanInfo.ICON_COLOR_32x32);

        addWithUniqueName(beanLabels, menuLabel);
        beanNames.addElement(className);
        beanIcons.addElement(buttonImage);
        // AWT classes have no jar; a null entry marks them, which getActiveJarFiles() and
        // printBeanVectors() check for.
        beanJars.addElement(null);
    }

    public void processMouseEvent(MouseEvent e)
    {
        super.processMouseEvent(e);
    }

    /**
     * Mouse clicked event handler
     *
     * @param e Mouse event.
     */
    public void mouseClicked(MouseEvent e) {}

    /**
     * Mouse pressed event handler
     *
     * @param e Mouse event.
     */
    public void mousePressed(MouseEvent e)
    {
        if (e.getSource() instanceof ImageButton)
        {
            ImageButton tbb = (ImageButton)e.getSource();
            setCurrentButton(tbb);
            // Any pending insertion is stopped before a new one may start.
            if (insertThread != null)
            {
                insertThread.stop();
                insertThread = null;
            }
            // An insertion starts only while the pressed button is down.
            if (!tbb.isUp())
            {
                startInsertThread();
            }
        }
    }


    /**
     * Mouse released event handler
     *
     * @param e Mouse event.
     */
    public void mouseReleased(MouseEvent e) {}

    /**
     * Mouse entered event handler
     *
     * @param e Mouse event.
     */
    public void mouseEntered(MouseEvent e) {}

    /**
     * Mouse exited event handler
     *
     * @param e Mouse event.
     */
    public void mouseExited(MouseEvent e) {}


    /**
     * Sets current button, releasing the previously current one
     *
     * @param ib ImageButton
     */
    public void setCurrentButton(ImageButton ib)
    {
        if (currentButton != null)
        {
            currentButton.setIsUp(true);
        }
        ib.setIsUp(false);
        currentButton = ib;
    }


    /**
     * Start an InsertThread for the current button
     *
     */
    public void startInsertThread()
    {
        if (currentButton != null)
        {
            int bindex = currentButton.getId();
            // The thread receives the button id, i.e. the bean index that positionAndCreateBean()
            // later receives.
            insertThread = new InsertThread(this, bindex);
        }
    }

    /**
     * Print contents of bean vectors (names, jars)
     *
     */
    public void printBeanVectors()
    {
        System.out.println("beanNames:");
        for (int i=0; i<beanNames.size(); i++)
            System.out.println("\t" + i + ": " + beanNames.elementAt(i));

        System.out.println("beanJars:");
        for (int i=0; i<beanJars.size(); i++)
        {
            JarInfo ji = (JarInfo)beanJars.elementAt(i);
            if (ji != null)
                System.out.println("\t" + i + ": " + ji.getJarName());
            else
                System.out.println("\t" + i + ": null");
        }
    }

    /**
     * Return an array containing the names of any jar files
     * represented in the current canvas.
     *
     */
    public String[] getActiveJarFiles()
    {
        BeanFactoryCanvas canv = view.getCanvas();
        Object[] beans = canv.getBeans();
        Vector jarVec = new Vector();
        if (beans != null)
        {
            String className;
            for (int i=0; i<beans.length; i++)
            {
                className = beans[i].getClass().getName();
                // Canvas beans are mapped back to their toolbox entry by runtime class name. Beans
                // with no entry or with a null jar contribute nothing, and each jar is listed
                // once.
                int bindex = beanNames.indexOf(className);
                if (bindex >= 0)
                {
                    JarInfo ji = (JarInfo)beanJars.elementAt(bindex);
                    if (ji != null)
                    {
                        String jar = ji.getJarName();
                        if (!jarVec.contains(jar))
                            jarVec.addElement(jar);
                    }
                }
            }
        }
        String[] strArr = new String[jarVec.size()];
        jarVec.copyInto(strArr);

        return strArr;
    }

    /**
     * Positions a selected bean defined by index into the ToolBox beanNames vector
     * on a rubberband rectangle supplied from the canvas.
     *
     * @param index index into ToolBox beanNames vector for desired bean
     */
    protected void positionAndCreateBean(int index)
    {
        ComponentController compcont = view.getComponentController();
        BeanFactoryCanvas canv = view.getCanvas();
        // A null rectangle means no bean is created.
        Rectangle bounds = canv.waitForSelectionRectangle();
        if (currentButton != null)
             // turn off button first to prevent multi-adds
             currentButton.setIsUp(true);
        if ((bounds != null) && (compcont instanceof COM.ibm.tools.beanfactory.BeanFactory))
        {
            JarInfo ji = (JarInfo)beanJars.elementAt(index);
            String classname = (String)beanNames.elementAt(index);
            ((COM.ibm.tools.beanfactory.BeanFactory)compcont).createBean(ji,classname,bounds);
        }
    }

    /**
     * Get currently selected button in ToolBox
     *
     */
    public ImageButton getCurrentButton()
    {
        return currentButton;
    }

    protected Frame getFrame()
    {
        // The first enclosing Frame is cached. Having none is an Error.
        if (frame == null)
        {
            Component c = this;
            while ( (c != null) && !(c instanceof Frame) )
                c = c.getParent();
            if (c instanceof Frame)
                frame = (Frame)c;
            else
            throw new Error("View has no frame!");
        }
        return frame;
    }

    /**
     * Return info of loaded jars
     *
     */
    Vector getLoadedJarInfo() { return beanJars; }

    /**
     * Return Vector of jar file names in specified directory
     *
     * @param dir Directory of jarfiles
     */
    private static Vector getJarNames(String dir)
    {
        File jardir = new File(dir);
        if (!jardir.isDirectory())
            System.err.println(jardir + " is not a directory!!");

        Vector v = new Vector();
        // File.list returns null when the path is not a directory, so the result is then empty.
        String jarfiles[] = jardir.list(new FileExtension(".jar"));
        if (jarfiles != null)
            for (int i=0; i<jarfiles.length; i++)
                v.addElement(jardir.getPath()+File.separatorChar+jarfiles[i]);
        // Upper-case extensions are collected in a second pass; lower-case matches come first, and
        // each entry is a full path.
        String jarfiles2[] = jardir.list(new FileExtension(".JAR"));
        if (jarfiles2 != null)
            for (int i=0; i<jarfiles2.length; i++)
                v.addElement(jardir.getPath()+File.separatorChar+jarfiles2[i]);

        return v;
    }

    /**
     * Print debugging messages to System.err
     *
     * @param msg Debugging message.
     */
    static void debug(String msg)
    {
        if (debug)
            System.err.println("ToolBox:: " + msg);
    }

    /**
     * These four vectors are parallel: index i in each describes the same bean.
     */
    Vector beanLabels = new Vector(); // button tooltips
    Vector beanNames = new Vector();  // qualified names of beans
    Vector beanIcons = new Vector();
    Vector beanJars = new Vector(); // jars the beans are in

    private BeanFactoryView view;
    private Frame frame;
    private Dimension preferredSize;
    private ImageButton currentButton;

    private InsertThread insertThread;
    private Panel currentButtonPanel;
    private Hashtable buttonPanelTable = new Hashtable();
    private Hashtable toolboxConfigTable;
    private Choice toolboxChoice = new Choice();
    private static int lastButtonId = 0;
    private static String awtClassNames[] =
    {
        "java.awt.Button",
        "java.awt.Canvas",
        "java.awt.Checkbox",
        "java.awt.Choice",
        "java.awt.Label",
        "java.awt.List",
        "java.awt.Scrollbar",
        "java.awt.TextArea",
    "java.awt.TextField"
    };

    private boolean loading;
}
