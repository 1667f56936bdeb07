/*
 * Runs the bean composition tool: main marks the process as the application and builds one
 * instance, whose constructor switches JavaBeans into design mode, installs the model, GUI
 * handler, command processor, selection and view on the inherited controller, then shows the
 * centred frame. Editing actions are passed straight to the GUI handler. Saving writes the model
 * to the temporary .ser path through the superclass, then packs it with the hookup directory's
 * .ser and .class files into a jar. Opening loads that jar's classes, deserializes the model from
 * it, swaps it in and extracts the hookup files. All paths come from the shared projectinfo.
 */
package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.CommandProcessor;
import COM.ibm.desktop.ComponentController;
import COM.ibm.desktop.ComponentFrame;
import COM.ibm.desktop.ExceptionDialog;
import COM.ibm.desktop.ICommandProcessor;
import COM.ibm.desktop.TStatusBar;
import COM.ibm.glue.ApplicationResources;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.EventSetDescriptor;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.spi.ToolProvider;

/**
 * Each BeanFactory application is enclosed by an instance of this class
 */
public class BeanFactory extends ComponentController
{
    /**
     * Gates debug() output and the jar-argument dump in saveAsJar.
     */
    private static boolean debug = false;
    /**
     * Set by the constructor, so it is null until the first instance exists and then names the
     * latest one; getTopLevel and getLoadedJarInfo read it.
     */
    private static BeanFactory topLevel; // the top level instance of this class

    /**
     * Runs when the class is initialized, so the splash image appears before main builds the
     * frame.
     */
    static
    {
        ComponentController.showSplashScreen(BeanFactory.class, "images/wrbt.gif", 5);
    }

    /**
     * Created at class load with defaults based on the working directory; fileIn, fileOut,
     * saveAsJar, loadAsJar and the config methods all take their paths from it.
     */
    static BeanFactoryProjectInfo projectinfo = new BeanFactoryProjectInfo();

/**
 * Main entry point for BeanFactory
 */
    public static void main(String args[])
     {
	// Set before construction, so the flag is already in place when the controller is built.
	ComponentController.setApplicationMain(true);
        // the following line is the guts of the matter.  set design time
        // to true.
	new BeanFactory();
    }

/**
 * Create a new BeanFactory
 */
    public BeanFactory()
    {
        // Switches the JVM-wide Beans design-time flag on before any bean is created, so beans
        // built or deserialized later see Beans.isDesignTime() as true.
        java.beans.Beans.setDesignTime(true);	

        // Published before the rest of setup, so static callers can reach this instance while the
        // constructor is still running.
        topLevel = this;

        // The model must be installed before setModelSelection below, which casts getModel() to
        // BeanFactoryModel.
        setModel(new BeanFactoryModel());
        setGUIHandler(new BeanFactoryGUIHandler(this));
        setCommandProcessor(new CommandProcessor());

        try
        {
            // A missing bundle only raises a dialog; construction goes on without resources.
            setResourceBundle(ResourceBundle.getBundle("COM.ibm.tools.beanfactory.BeanFactoryResources"));
        }
        catch (MissingResourceException e)
        {
            new ExceptionDialog(null, "Can't find resource file", e);
        }

        // Pairs ObjectInputStreamWithLoader for reading with the standard ObjectOutputStream for
        // writing under the "BeanSaveContext" name.
        ApplicationResources.self().registerStreamPair(
                                        "BeanSaveContext", 
                                        "COM.ibm.tools.beanfactory.ObjectInputStreamWithLoader",
                                        "java.io.ObjectOutputStream",
                                        true);
        setModelSelection(new BeanSelection(this,
                                            (BeanFactoryModel)getModel()));
        setView(new BeanFactoryView(), false);

        ComponentFrame cf = getComponentFrame();
        // Clears any leftover status, then sets an empty message; an empty string passes
        // setStatus's null check, unlike null.
        cf.getStatusBar().clearStatus(); 
        setStatus(""); 
        cf.setIconImage(BeanFactoryUtil.createImage(this.getClass(),
                                                    "tester.gif"));
        // Centred before show so the frame first appears in its final place.
        BeanFactoryUtil.centerOnScreen(cf);
        cf.validate();
        cf.show();

        ((BeanFactoryView)getView()).getHookupViewer().addWindowListener(getGUIHandler());
        setLayout(null);
        setBackground(java.awt.Color.lightGray);
    }
/**
* gets the top level of the application
*/
    public static BeanFactory getTopLevel() 
    {
        // Null until a BeanFactory has been constructed.
        return topLevel;
    }
/**
 * Get the vector of loaded jar info from the toolbox
 */
    public static Vector getLoadedJarInfo()
    {
        // Stays null when no instance exists yet, so callers must handle a null return.
        Vector retVec = null;
        if(topLevel!=null)
            retVec = ((BeanFactoryView)topLevel.getView()).getToolBox().getLoadedJarInfo();
        return retVec;
    }
   
/**
 *Returns dimensions that are reasonable for using a frame.
 */
    public Dimension getPreferredSize() 
    {
        // Floor of 400 by 200: each side takes the larger of this default and the superclass
        // preference.
        int width = 400;
        int height = 200;

        Dimension d = super.getPreferredSize();
        
        if(d.width > width)
            {
                width = d.width;
            }

        if(d.height > height)
            {
                height = d.height;
            }

    // adjust so that the frame will not get too long
        if((width) > (3 * height))
            {
                // Halving the width and doubling the height keeps the area but cuts the ratio: a
                // 900x250 preference has 900 > 750 and becomes 450x500, while 300x100 is first
                // raised to 400x200 and, as 400 is not above 600, stays that way.
                width=width/2;
                height=2*height;
            }
        return new Dimension(width, height);
    }

/**
 * Show "message" (if non-null) in status bar
 */
    public void setStatus(String message) 
    {
        ComponentFrame cf = getComponentFrame();

        // A null message or a missing frame leaves the current status unchanged.
        if (message != null && cf != null) 
        {
            TStatusBar statusBar = cf.getStatusBar();

            if (statusBar != null) 
            {
                statusBar.setStatus(message);
            }
        }
    }
/**
 * Remove status message from the status bar
 */
    public void unsetStatus() 
    {
        ComponentFrame cf = getComponentFrame();

        TStatusBar statusBar = null;

        // Nothing happens when there is no frame or status bar yet.
        if (cf != null) 
        {
            statusBar = cf.getStatusBar();
            if (statusBar != null) 
            {
                statusBar.unsetStatus();
            }
        }
    }

/**
 * Create a bean (object instance) and add it to the current bean factory model
 */
    public void createBean(JarInfo ji, String classname, Rectangle r)
    {
        ((BeanFactoryGUIHandler)getGUIHandler()).createBean(ji, classname, r);
    }

/**
 * Delegates binding of the current hookups to the GUI handler
 */
    public void handleBind()
    {
        ((BeanFactoryGUIHandler)getGUIHandler()).handleBind();
    }

/**
 * Bring up a Hookup viewer
 */
    public void handleEventHookup()
    {
        ((BeanFactoryGUIHandler)getGUIHandler()).handleEventHookup();
    }

/**
 * Show or hide (depending on 'show' param) the Bean Factory Toolbox
 */
    protected void setToolBoxVisible(boolean show)
    {
        ((BeanFactoryGUIHandler)getGUIHandler()).setToolBoxVisible(show);
    }

/**
 * Show or hide (depending on 'show' param) the Bean Factory Property Editor
 */
    public void setPropertySheetVisible(boolean show)
    {
        ((BeanFactoryGUIHandler)getGUIHandler()).setPropertySheetVisible(show);
    }

/**
 * Called when user clicks on "Hookup Property" button.    Displays a Hookup Dialog.
 */
    public void handlePropertyHookupCreate(Object srcObj, 
                                           PropertyDescriptor pdSrc,
                                           Object targetObj,
                                           PropertyDescriptor pdTarget)
    {
        ((BeanFactoryGUIHandler)getGUIHandler()).handlePropertyHookupCreate(srcObj, pdSrc, targetObj, pdTarget);
    }

/**
 * Called when user clicks on "Hookup Event" button
 */
   public void handleEventHookupCreate(EventSetDescriptor esd, 
                                       Method setEventMethod,
                                       Object srcObj,
                                       Object targetObj,
                                       Method targetMethod)
   {
        ((BeanFactoryGUIHandler)getGUIHandler()).handleEventHookupCreate(esd, setEventMethod, srcObj, targetObj, targetMethod);
   }


/**
 * Called from ComponentController.java as help to "File->Open"
 */
    protected void fileIn(String filename)
       throws ClassNotFoundException, IOException
    {
        debug("called fileIn");
        File fi = new File(filename);
        // A name that doesn't exist is ignored silently: no model change and no error dialog.
        if(fi.exists())
            {
                // Replaces the model first; the extraction below still runs if loadAsJar failed,
                // because that method reports errors only by printing them.
                loadAsJar(filename);
                
                // extract the hookup files from the jar into the hookup directory
                String targetDir = BeanFactory.projectinfo.getHookupDir();
                // In the xf form the third argument names the entries to extract, those under the
                // hookup directory path; the tool writes them relative to the working directory,
                // which is also where the relative hookup path resolves.
                String jarargs[] = {"xf", filename, targetDir};               
                ToolProvider jarTool = ToolProvider.findFirst("jar").get();
                // The jar tool returns exit code 0 on success; any other code is reported through
                // the GUI handler, and loading goes on.
                boolean succeeded = jarTool.run(System.out, System.err, jarargs) == 0;

                if(!succeeded)
                    {
                        ((BeanFactoryGUIHandler)getGUIHandler()).error("jar hookup extraction failed");
                    }
                // Reset only once the new model is in place.
                ICommandProcessor icp = getCommandProcessor();
                if(icp != null)
                    icp.reset();
            }

    }

/**
 * Called from ComponentController.java as help to "File->Save As"
 */
    protected void fileOut(String filename)
        throws IOException
    {
        debug("fileOut: "+filename);
        
        // The superclass writes to the temporary .ser path, not to the user's chosen name; that
        // name becomes the jar instead.
        String tofile = projectinfo.getSerFile();
        File fi = new File(tofile);
        // Creates the .ser file's parent directories so the serialized write does not fail when
        // the tmp directory is absent.
        File fi2 = new File(fi.getParent());
        if(fi2 != null)
            {
                fi2.mkdirs();
            }
        
        // Must come before saveAsJar, which packs nothing unless the .ser file exists.
        super.fileOut(tofile);       
        saveAsJar(filename);
    }
/**
 * Called from ComponentController.java upon exiting
 */
    protected void saveConfigData()
    {
        String configFilename = projectinfo.getConfigFile();
        BeanFactoryView bfv = (BeanFactoryView)getView();
        try
            {
                // Overwrites the config file with the toolbox's data; any failure, such as a
                // missing beans directory, is printed and otherwise ignored.
                FileOutputStream fos = new FileOutputStream(configFilename);
                bfv.getToolBox().writeConfigData(fos);
            }
        catch(Exception x)
            {
                System.err.println("Couldn't open config file "+configFilename);
                System.err.println("   "+x);
            }
    }
/**
 * Called from any method that needs to read config data
 */
    protected Hashtable loadConfigData()
    {        
        String configFilename = projectinfo.getConfigFile();
        String line = null;
        BufferedReader br = null;
        Hashtable retVal = new Hashtable();
        File f = new File(configFilename);
        // A missing or invalid file yields an empty table rather than an error.
        if(f.exists() && BeanFactoryUtil.isValidFile(f))
            try
                {
                    br = new BufferedReader(new FileReader(configFilename));
                    line = br.readLine();
                    while(line != null)
                        {
                            String key = null;
                            String value = null;
                            // Splits on ':' with empty tokens collapsed: "a:b" and "a::b" both
                            // store a→b, "a:b:c" stores a→b and drops c, and a line with no colon
                            // is skipped; a later line with the same key overwrites the earlier
                            // value.
                            StringTokenizer stok = new StringTokenizer(line, ":");
                            if(stok.hasMoreTokens())
                                key = stok.nextToken();
                            if(stok.hasMoreTokens())
                                value = stok.nextToken();
                            if(key != null && value != null)
                                {
                                    debug("entering key,value pair: "+key+","+value);
                                    retVal.put(key, value);
                                }
                            line = br.readLine();
                        }
                } 
                catch (Exception e)
                    {
                        // A read failure still returns the pairs read before it.
                        System.err.println("Couldn't read config file "+configFilename);
                        System.err.println("   "+e);
                        e.printStackTrace();
                    }
                    finally
                        {
                            if (br != null)
                                try {
                                    br.close();
                                }
                                catch (IOException ioe)
                                    {
                                        System.err.println("BeanFactory caught IOException: "+ioe.getMessage());
                                    }
                        }
        return retVal;
    }
/**
 * call this when filing in a bf file.
 */
    protected void loadAsJar(String name)
    {    
        File file = new File(name);
        BeanFactoryModel localModel = null;
        JarLoader loader = null;
        try
            {
                // Any failure opening the jar returns before the current model is touched.
                loader = new JarLoader(file.getPath());
                if(loader == null)
                    {
                        System.err.println("file name passed is not a valid JarFile");
                        return;
                    }
            }
        catch (Exception ex)
            {
                System.err.println("caught an exception while trying to load "+file.getPath());
                ex.printStackTrace();
                return;
            }
        
        // Classes are loaded first so the bean classes stored in the jar are available when the
        // model is read back.
        loader.loadJar();     // load all .class files in the jar into our classloader
        InputStream is = null;
        try
            {
                ClassLoader cl = loader.getLoader();
                // Puts the .ser path in resource form, '/' separators and no leading slash, as the
                // jar tool records an absolute path added by saveAsJar; /work/tmp/___comp_ROOT.ser
                // becomes work/tmp/___comp_ROOT.ser.
                String serResource = 
                    (BeanFactory.projectinfo.getSerFile()).replace(File.separatorChar,'/').replaceFirst("^/", "");
                is = cl.getResourceAsStream(serResource);
                ObjectInputStreamWithLoader os = new ObjectInputStreamWithLoader(is);
                localModel = (BeanFactoryModel)os.readObject();
                // Old contents are cleared only after the new model has been read, so a failed
                // read leaves the current model as it was; clearContents fires removal events for
                // the old contents and notifyOfModelChanges then announces the loaded ones.
                BeanFactoryModel bfm = (BeanFactoryModel)getModel();
                if(bfm != null)
                    bfm.clearContents();
                setModel(localModel);
                localModel.notifyOfModelChanges();
                is.close();
            }
        catch(Exception bigx)
            {
                bigx.printStackTrace();
                // The object stream holds nothing of its own; closing its source releases both.
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                }
            }
    }

    
/**
 * saves as jar:  saves the .ser file together with the .ser and .class files
 * found in the hookup directory
 */
    protected void saveAsJar(String jarName)
    {
        debug("saveAsJar: "+jarName);
        // Relative to the working directory and ending in a separator, so hookupDir plus a bare
        // name forms a path directly.
        String hookupDir = projectinfo.getHookupDir();
       
        String tempSerFile = projectinfo.getSerFile();
        File myHookupDir = new File(hookupDir);
        File tempSerFileF = new File(tempSerFile);
            

        // Without a .ser file nothing is written and no error is shown.
        if(tempSerFileF.exists())
            {
                // File.list returns null when the directory is missing or unreadable, which leaves
                // only the three fixed arguments.
                String fileNames[] = myHookupDir.list(new JarContentFilter());
                String jarargs[];
                if(fileNames == null)
                    {
                        jarargs = new String[3];
                    }
                else
                    {
                        // Example: matches a.ser and B.class give five arguments: cf, the jar
                        // name, the .ser path, then the hookup directory joined to each name.
                        jarargs = new String[3 + fileNames.length];
                    }

                int jarcnt = 0;
                jarargs[jarcnt++] = "cf";
                jarargs[jarcnt++] = jarName;              // name the file!
                jarargs[jarcnt++] = tempSerFile;
                // list() returns bare file names, so prefix them with the hookup directory
                if(fileNames != null)
                    for(int i=0;i<fileNames.length;i++)
                        {
                            jarargs[jarcnt++] = hookupDir+fileNames[i];
                        }
                if(debug)
                    {
                        String printme = new String();
                        for(int i=0;i<jarargs.length;i++)
                            printme = printme + jarargs[i] + " ";
                        debug("jar args are: "+printme);
                    }
                ToolProvider jarTool = ToolProvider.findFirst("jar").get();
                // Failure is only reported; the .ser and hookup files stay in place either way.
                boolean succeeded = jarTool.run(System.out, System.err, jarargs) == 0;
                if(!succeeded)
                    {
                        ((BeanFactoryGUIHandler)getGUIHandler()).error("Jar tool invocation failed");
                    }
            }
    }

/**
 *  Jar Content Filter class: accepts .ser and .class files
 */
    
    class JarContentFilter implements FilenameFilter
    {
        /**
         * Case-sensitive suffix test that ignores the directory: "x.ser" and "Y.class" pass,
         * "x.SER" and "x.class.bak" do not.
         */
        public boolean accept(File d, String name)
        {
            if(name.endsWith(".ser") || name.endsWith(".class"))
                return true;
            else
                return false;
        }
    }    


    /**
     * Prints to standard error with a class prefix only while debug is true.
     */
    private static void debug(String msg)
    {
        if(debug)
            System.err.println("BeanFactory:: "+msg);
    }
}
