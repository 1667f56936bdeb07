/*
 * Drives the bean-building desktop tool's menus, tool buttons and dialogs on top of the GUIHandler
 * base: the create hooks build the menus and toolbar, menu events are handed to a MenuWorkerThread
 * and dispatched by source in handleMenuItem, and tool button actions go straight to their
 * handlers. Model selection changes switch controls on and off and pick the current bean that the
 * property sheet, bind dialog and event hookup dialog work from. Canvas edits are wrapped in
 * commands and run through addAndDo. The save-as-bean path generates and compiles sources,
 * serializes a container holding the selected beans and packs it all into a jar. Dialogs are built
 * on first use and cached in transient fields.
 */
package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ComponentController;
import COM.ibm.desktop.GUIHandler;
import COM.ibm.desktop.ModelSelectionChangeEvent;
import COM.ibm.desktop.ModelSelectionChangeListener;
import COM.ibm.desktop.TToolBar;
import COM.ibm.desktop.TToolButton;

import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.spi.ToolProvider;

public class BeanFactoryGUIHandler extends GUIHandler implements ModelSelectionChangeListener {
	// debug info
	private static boolean debug;

	// connect menu
	private transient Menu optionMenu, connectMenu, modeMenu;
	
	/**
	 * All menu item fields stay null until the create hooks run, which is why
	 * handleModelSelectionChange checks several of them for null before use.
	 */
	private transient MenuItem saveAsBeanMenuItem, saveCustomBeanMenuItem, printMenuItem, loadBeanMenuItem, bindBeanMenuItem, eventBeanMenuItem, toolboxOptionMenuItem, gridOptionMenuItem;
	private transient CheckboxMenuItem toolboxViewMenuItem, psheetViewMenuItem, 
									hviewerViewMenuItem, previewModeMenuItem, hookupModeMenuItem, 
									layoutModeMenuItem;
	/**
	 * Tracks which mode menu item is selected; handleModeChange keeps it in step with
	 * modeButtonGroup, so a mode picked from either place shows in both.
	 */
	private transient ComponentGroup modeMenuGroup;
	
	// toolbutton
	private transient TToolButton  alignLeftButton, alignRightButton, alignCenterHButton,
						alignTopButton, alignBottomButton, alignCenterVButton, 
						matchSizeHButton, matchSizeVButton, matchSizeButton,
						distributeHButton, distributeVButton,
						previewModeButton, hookupModeButton, layoutModeButton,
						testButton, gridButton;
	/**
	 * Counterpart of modeMenuGroup for the three mode tool buttons; both groups start on layout
	 * mode.
	 */
	private transient ComponentGroup modeButtonGroup;
	
	
	// dialogs.

	private transient Dialog aboutBox;
	/**
	 * Each dialog field starts null and is filled by its get method the first time it is asked
	 * for, then reused on later calls.
	 */
	private transient ProjectInfoDialog projectInfoDialog;	
	private transient MessageDialog msgDialog;
	private transient Dialog gridDialog;
	private transient Dialog toolboxDialog;	
	private transient Dialog eventTargetDialog;
	private transient Dialog bindPropertyDialog;
	private transient ProgressBarDialog progressBarDialog;

	/**
	 * Reused across test runs; handleTestInWindow only creates it when it is still null.
	 */
	private transient TestWindow testwin;
	/**
	 * Contents of the first selected wrapper, or null after the selection empties; used as the
	 * default source and target for bind and event hookup.
	 */
	private transient Object currentBean;
	
	// Cached file dialog for load beans 
	private transient FileDialog fileDialog;

	/**
	 * Chooses which files from the project and hookup directories go into the generated jar:
	 * serialized beans, class files and GIF images.
	 */
	class JarContentFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// The suffix match is case sensitive, so a name like "Icon.GIF" is not accepted.
			if (	(name.endsWith(".ser")) ||
				(name.endsWith(".class"))  ||
				(name.endsWith(".gif"))) {
				return true;
			} 
			return false;
		}
	}


/**
 * Registers this handler as a listener for model selection changes.
 * @param controller COM.ibm.desktop.ComponentController
 */
public BeanFactoryGUIHandler(ComponentController controller) {
	// The base constructor must run first so getComponentController returns the controller before
	// the listener is registered.
	super(controller);

	// From here on every selection change reaches handleModelSelectionChange, which keeps the
	// buttons, menu items and current bean up to date.
	getComponentController().addModelSelectionChangeListener(this);
}

/**
 * Accessor method.
 * @returns Object
 */
protected Object getCurrentBean() {
	return currentBean;
}
/**
 * Sets the current bean on a separate thread.
 * @param bean Object
 */
protected void setCurrentBean(Object bean) {

	// Only constructs a SetBeanThread with this handler and the bean; currentBean is not changed
	// on the calling thread here, and doSetCurrentBean is where the field and property sheet are
	// updated.
	new SetBeanThread(this, bean);
}
/**
 * Updates the current bean and points the property sheet at it.
 */
protected void doSetCurrentBean(Object bean) {
	debug("doSetCurrentBean, setting current bean to " + bean);
	// Identity comparison: setting the same bean again skips retargeting the property sheet. A
	// null bean passes through when it differs, clearing the sheet's target.
	if (bean == currentBean) {
		return;
	}
	currentBean = bean;
	BeanFactoryView view = (BeanFactoryView)getComponentController().getView();
	view.setPropertySheetTarget(bean);	
}
/**
 * Generates, compiles and packages the selected beans as a new bean jar.
 */
public void handleSaveAsBean() {
	int answer;
	// The dialog is shown before any work starts; the answer is read once the setVisible call
	// returns.
	ProjectInfoDialog pInfoDialog = getProjectInfoDialog();
	pInfoDialog.setVisible(true);

	// if the answer is 2, then the 'cancel' button was pressed.
	answer =  pInfoDialog.getAnswer();
	if (answer == ProjectInfoDialog.CANCEL)  {
		return;
	}

	BeanFactoryView view = (BeanFactoryView)getView();
	BeanFactoryCanvas canvas = view.getCanvas();

	String jarFile = null;
	// Compiled classes are placed relative to the project directory that the dialog's project info
	// supplies.
	String projectBase = BeanFactory.projectinfo.getProjectDir();

	// The progress dialog is one cached instance, so reset clears the bar left over from an
	// earlier save.
	ProgressBarDialog pDialog = getProgressBarDialog();
	pDialog.setTitle("Bean Generator");
	pDialog.setMessage("Generating bean, please be patient...");
	pDialog.reset();
	pDialog.setVisible(true);

	// Each generate and compile step returns null on failure; every such check hides the progress
	// dialog and stops, so a later step never runs on a missing earlier output.
	String manifestFile = ContainerGenerator.generateManifestFile();
	if (manifestFile == null)  { pDialog.setVisible(false); return; }

	String appletFile = ContainerGenerator.generateAppletFile();
	if (appletFile == null)  { pDialog.setVisible(false); return; }

	pDialog.setMessage("Generating and compiling applet file...");
	// The four add(25) steps make a full 100 when beans are selected; with none selected the bar
	// stops at 75.
	pDialog.add(25);

	String appletClassFile = BeanFactoryUtil.compileFile(appletFile, projectBase); 
	if (appletClassFile == null) { pDialog.setVisible(false); return; }

	String beanInfoFile = ContainerGenerator.generateBeanInfoFile();
	if (beanInfoFile == null)  { pDialog.setVisible(false); return; }
		pDialog.setMessage("Generating and compiling bean info file...");
	pDialog.add(25);
	
	String beanInfoClassFile = BeanFactoryUtil.compileFile(beanInfoFile, projectBase ); 
	if (beanInfoClassFile == null) { pDialog.setVisible(false); return; }

	String containerFile = ContainerGenerator.generateContainerFile();
	if (containerFile == null)  { pDialog.setVisible(false); return; }

	pDialog.setMessage("Generating and compiling bean container...");
	pDialog.add(25);

	String containerClassFile = BeanFactoryUtil.compileFile(containerFile, projectBase);
	if (containerClassFile == null) { pDialog.setVisible(false); return; }

	// replace .class with .ser 
	String serializationFile = null;
	// Derives the serialized container name by dropping the six characters of ".class": for
	// example "proj/MyBean.class" becomes "proj/MyBean.ser".
	if ((containerClassFile != null) && (containerClassFile.endsWith(".class"))) {
		   serializationFile = containerClassFile.substring(0, containerClassFile.length() - 6 ) + ".ser";
	}

	
	// The freshly compiled container class is loaded and instantiated so the selected beans can be
	// added to a live instance and serialized with it.
	Object beanContainer = ContainerGenerator.loadAndCreateInstance(containerClassFile);

	// remember whether the canvas was in layout mode
	boolean restoreMode = canvas.getMode() == BeanFactoryView.LAYOUT_MODE;

	try {
		
			// Only the selected beans are saved; unselected beans on the canvas are left out of
			// the container.
			BeanSelection beanSelection = (BeanSelection)getModelSelection();

			int numBeans = beanSelection.getNumBeansSelected();
	
			debug("num beans selected: " + numBeans);
			
			if (numBeans > 0) {
				pDialog.setMessage("Saving the selected beans into the bean container...");
				pDialog.add(25);
         	debug("num beans saving: " + numBeans);
				// addBean is found by name and called reflectively, since the container class was
				// generated and compiled during this same save.
				Method addBeanMethod = BeanFactoryUtil.findMethod(beanContainer.getClass(), "addBean");
				Object [] arguments = new Object[1];

				FileOutputStream fos = new FileOutputStream(serializationFile);
				ObjectOutput stream = new ObjectOutputStream(fos);
				Enumeration selectedObjects = beanSelection.elements();
				// Keeps each component's original location by selection order, so the second pass
				// can undo the moves made for serialization; non-component beans get a null slot.
				Point[] locations = new Point[numBeans];
				int selIndex = 0;
				while (selectedObjects.hasMoreElements()) {
					Wrapper wrapper = (Wrapper)selectedObjects.nextElement();
					arguments[0] = wrapper.getContents();
					addBeanMethod.invoke(beanContainer, arguments);
					if (Beans.isInstanceOf(arguments[0], Component.class)) {
						Component comp = (Component)Beans.getInstanceOf(arguments[0], Component.class);

						Point p = wrapper.getLocation();
						Point origLocation = comp.getLocation();
						locations[selIndex] = origLocation;
						// The wrapper's canvas position is offset by the component's position
						// inside the wrapper, and the component is moved there before it is
						// written. Example: wrapper at (100, 50) and component at (2, 3) give
						// (102, 53).
						p.translate(origLocation.x, origLocation.y);
						comp.setLocation(p);
						comp.setEnabled(true);
					}
					else {
						locations[selIndex] = null;
					}
					selIndex++;
				}
	
				// Written after every bean has been added and moved, so the stream captures the
				// container with the beans at their canvas positions.
				stream.writeObject(beanContainer);
				stream.flush();
				fos.close(); 
				// The project size is taken from the container's preferred size after the beans
				// are added, so it reflects their layout.
				BeanFactory.projectinfo.setProjectSize(((Component)beanContainer).getPreferredSize());
				// A fresh enumeration is walked in the same order as the first pass; selIndex
				// pairs each wrapper with the location saved for it, so the selection must not
				// change between the two passes.
				selectedObjects = beanSelection.elements();
				selIndex = 0;
				while (selectedObjects.hasMoreElements()) {
					Wrapper wrapper = (Wrapper)selectedObjects.nextElement();
					if (locations[selIndex] != null) {
						wrapper.getContentsAsComponent().setLocation(locations[selIndex]);
					}
					selIndex++;
				}
			}	
			// The jar is built only after the .ser file is closed, so the serialized container is
			// on disk when the jar tool lists the project files.
			jarFile = generateJarFile();

			// Add the list of jars to the project info
			String cpList = BeanFactoryUtil.stripPath(jarFile);
			String[] activeJars = view.getToolBox().getActiveJarFiles();
			if (activeJars != null) {
				for (int i=0; i < activeJars.length; i++) { 
					String path = activeJars[i];
					cpList += "," +  BeanFactoryUtil.stripPath(path);
				}
			}
			BeanFactory.projectinfo.setProjectArchives(cpList);	
				
			String htmlFile = ContainerGenerator.generateHtmlFile();
			// Returning here still runs the finally block, but jarFile is already set, so the
			// closing message is skipped only by leaving the method.
			if (htmlFile == null)  return;
	}

	catch(Exception e) {
		// Any failure from serialization, reflection or jar building lands here; it is reported
		// and the finally block still hides the progress dialog.
		error("Save failed", e);
	}
		
	finally {
		pDialog.setMessage("All done!");
		// back to layout mode if the canvas was in layout mode
		if (restoreMode) {
   		canvas.setMode(BeanFactoryView.LAYOUT_MODE);
		}
        pDialog.setVisible(false);
	}
	
	// display some info. 
	if (jarFile != null) {
		// The generated name is reported only when generateJarFile was reached; failures before it
		// leave jarFile null and show no message.
		MessageDialog msgDialog = getMessageDialog();
		msgDialog.setTitle("Save As Bean");
		msgDialog.setMessage("Your jar file has been generated as: " + jarFile);
		msgDialog.setVisible(true);
	}

}
/**
 * Handle saveCustomBean.
 */
public void handleSaveCustomBean() {
	// Saves one selected bean as a serialized .ser file under its class's package path, where the
	// bean palette can pick it up.
	BeanSelection selection = (BeanSelection)getModelSelection();
	int numBeans = selection.getNumBeansSelected();
	MessageDialog msgDialog = getMessageDialog();
	
	// we can save only one bean as a custom bean.
	if (numBeans != 1) {
		msgDialog.setTitle("Customize Bean");		
		msgDialog.setMessage("Please select only one bean before customizing.");
		msgDialog.setVisible(true);
		return;
	}

   // Get the first selection. and save as a bean
	Enumeration selections = selection.elements();
	
	if (selections.hasMoreElements()) {
		Object bean = ((Wrapper)selections.nextElement()).getContents();
		// The file path follows the class name. Example: class "a.b.Foo" gives "a/b/Foo.ser" on a
		// slash-separated file system, relative to the working directory.
		Class beanClass = bean.getClass();
		// customize only the contents of the selection
		String filePrefix = beanClass.getName().replace('.', File.separatorChar);
		String projectBase = BeanFactoryUtil.classNameToDirectory(beanClass.getName());
		String beanFile = filePrefix + ".ser";
		debug("saving bean to:" + beanFile);

		try {
				
			File dir = new File(projectBase);
			debug("creating dir: " + dir);
			// The directory named by classNameToDirectory is created first so opening the output
			// stream does not fail for a missing folder; the mkdirs result is not checked.
			dir.mkdirs();
			
			FileOutputStream fos = new FileOutputStream(beanFile);
			ObjectOutput stream = new ObjectOutputStream(fos);
			stream.writeObject(bean);
			stream.flush();
			fos.close();
	
		}	

		catch(Exception e) {
			error("Save failed", e);
			// Returning after the error keeps the success message from showing when the write
			// failed.
			return;
		}
				
		msgDialog.setTitle("Customize Bean");		
		msgDialog.setMessage(beanClass.getName() + " has been customized as:\n   " + beanFile +
									"\nTry the customized bean from the bean palette." +
									"\nRemove this file if you no longer want a customized bean.");
		msgDialog.setVisible(true);
		
	}
	
}
/**
 * Saves the configuration data before exiting.
 */
protected void handleExit() {
	
	BeanFactory bf = (BeanFactory)(getComponentController());
	// The configuration is saved before the base class exit runs, so it is written while the
	// application is still up.
	bf.saveConfigData();
	
	super.handleExit();
}
/**
 * Packages the project and hookup files into a jar using the jar tool.
 * @return the jar file name
 */
protected String generateJarFile() {

	// Builds the jar named package/projectName.jar with the jar tool, taking the project files
	// plus the hookup files that JarContentFilter accepts.
	File projectDir = new File(BeanFactory.projectinfo.getProjectDir());
	String hookupDir = BeanFactory.projectinfo.getHookupDir();

	File hookupDirectory = new File(hookupDir);
	String packageName = BeanFactory.projectinfo.getPackageName();
	String projectName = BeanFactory.projectinfo.getProjectName();

	String packageDir = packageName.replace('.', File.separatorChar);
	String jarFile = packageDir + File.separator + projectName + ".jar";
	String manifestFile = packageDir + File.separator + "manifest.tmp";

	// When the project directory is missing, no jar is built but the computed jar name is still
	// returned.
	if (projectDir.isDirectory()) {
		// File.list returns null when the directory cannot be read, so the hookup count is guarded
		// against null wherever it is used.
		String [] jars = hookupDirectory.list(new JarContentFilter());
		String [] fileList  = projectDir.list(new JarContentFilter());

		// 3 for options, jar name and manifest, n for # of files and 3 per hookup file.
		String [] args = new String[3 + fileList.length + 3 * (jars != null ? jars.length : 0)];
		// Jar tool options: c creates a new archive, f takes the next argument as the jar name and
		// m the one after as the manifest, which is why the name and manifest fill slots 1 and 2
		// in that order.
		args[0] = "cfm";
		args[1] = jarFile;
		args[2] = manifestFile;	
		int index = 3;
		for (int i = 0; i < fileList.length; i++) {
			// Project files are named under the package directory so they sit in the jar at their
			// package path.
			args[index++] = packageDir  + File.separator + fileList[i];
		}
		// Named from the folder that holds their package folder (hookupDir ends with it), the
		// hookup classes land in the jar at their package path.
		String hookupPackageDir = HookupManager.PACKAGE.replace('.', File.separatorChar) + File.separator;
		// Removes the package path from the end of hookupDir. Example: with PACKAGE "p.q",
		// hookupDir "work/p/q/" gives hookupPackageDir "p/q/" and hookupRoot "work/".
		String hookupRoot = hookupDir.substring(0, hookupDir.length() - hookupPackageDir.length());
		for (int i = 0; i < (jars != null ? jars.length : 0); i++) {
			// Each hookup file uses three arguments: -C makes the jar tool change to hookupRoot
			// before adding the package-relative path that follows.
			args[index++] = "-C";
			args[index++] = hookupRoot;
			args[index++] = hookupPackageDir + jars[i];
		}
		// Optional.get throws when the runtime has no jar tool; that exception goes to the caller,
		// where handleSaveAsBean reports it as a failed save.
		ToolProvider jarTool = ToolProvider.findFirst("jar").get();
		
		debug("args are:" + args);
		
		// The jar tool returns zero on success; any other exit code is reported through an error
		// dialog, and the jar name is returned in either case.
		if (jarTool.run(System.out, System.err, args) != 0) {
			error("Jar tool invocation failed");
		}
	}
	else {
		debug("generateJarFile, bad dir:" + projectDir);
	}

	return jarFile;
}
/**
 * Handle the 'align bean' command.
 * @param alignment int
 */
protected void handleAlign(int alignment) {
	// The alignment is wrapped in a command built on the current selection and handed to addAndDo
	// rather than applied to the beans directly.
	BeanAlignCommand alignCommand = new BeanAlignCommand ((BeanSelection)getModelSelection(), alignment);
	addAndDo(alignCommand);
}
/**
 * Handle bind. Shows the bind property dialog with the current bean as source
 * and the second selected bean, if any, as target.
 */
protected void handleBind() {
	BeanFactoryView bfView = (BeanFactoryView)getView();
	BeanFactoryCanvas canvas = bfView.getCanvas();
	BindPropertyDialog bpDialog = (BindPropertyDialog)getBindPropertyDialog();
	BeanSelection bSelection = (BeanSelection)getModelSelection();

	// The current bean acts as the default target, so with one bean selected the source and target
	// are the same bean.
	Object target = currentBean;
	
	int numBeans = bSelection.getNumBeansSelected();
	// With two or more beans selected, the element at index 1 becomes the target when it is a
	// Wrapper; otherwise the default stays.
	if (numBeans > 1) {
		Object o = bSelection.getElement(1);
		if (Beans.isInstanceOf(o, Wrapper.class)) {
			Wrapper targetBean = (Wrapper)Beans.getInstanceOf(o, Wrapper.class);
			target = targetBean.getContents();
		}
	}
	
	// The choice lists are filled from every bean on the canvas before source and target are set,
	// so both can be selected in them.
	bpDialog.initializeSourceTargetChoice(canvas.getBeans());
	bpDialog.setSource(currentBean);
	bpDialog.setTarget(target);
	
	bpDialog.setVisible(true);
}
/**
 * Creates and performs an event hookup command.
 */
public void handleEventHookupCreate(EventSetDescriptor esd, Method method, Object source, Object target, 
											   Method targetMethod) {
	// Built on the current selection and run through addAndDo like the other canvas edits.
	EventHookupCreateCommand eventCreateCommand = new EventHookupCreateCommand((BeanSelection)getModelSelection(),
	 																				  esd, method, source, target, 
																					  targetMethod); 
    addAndDo(eventCreateCommand);
}
/**
 * Creates and performs a property hookup command.
 */
public void handlePropertyHookupCreate(Object source, PropertyDescriptor sourcePD, Object target,
													  PropertyDescriptor targetPD) {
	// Same command path as event hookups, for a binding between a source property and a target
	// property.
	PropertyHookupCreateCommand propertyHookupCreateCommand = new PropertyHookupCreateCommand((BeanSelection)getModelSelection(),
	 																										 source, sourcePD, target, 
																											 targetPD); 
    addAndDo(propertyHookupCreateCommand);
}
/**
 * Prints the beans on the canvas.
 */
public void handlePrint() {

	// bring up a UI.
	Toolkit tk = Toolkit.getDefaultToolkit();
	// Returns null when the user cancels the print dialog, which is handled in the else branch.
	PrintJob pj = tk.getPrintJob(getComponentFrame(), "Printing Test", null);
	
	if (pj != null) {
		Dimension pagedim = pj.getPageDimension();
		int pageres = pj.getPageResolution();
		boolean lastFirst = pj.lastPageFirst();
		
		// Every bean is drawn on this one page graphics, so the whole canvas prints as a single
		// page.
		Graphics pg = pj.getGraphics();
		
		if (pg != null) {
			BeanFactoryView bfView = (BeanFactoryView)getView();
			BeanFactoryCanvas canvas = bfView.getCanvas();
			int numComp = canvas.getComponentCount();
			
			for (int i = 0; i < numComp; i++) {
				Wrapper wrapper =(Wrapper) canvas.getComponent(i);
				Object bean = wrapper.getContents();
				// Only beans that are AWT components are drawn; other beans on the canvas are left
				// out of the printout.
				if (bean instanceof Component) {
					Component comp = (Component)Beans.getInstanceOf(bean, Component.class);
					Dimension compSize = comp.getSize();
					Point loc = wrapper.getLocation();
					// Paint into an image so the background is included.
					Image compImage = comp.createImage(compSize.width, compSize.height);
					comp.paint(compImage.getGraphics());
					pg.drawImage(compImage, loc.x, loc.y, Color.white, null);
				}
			}			
		}
		else {
			System.err.println("Could not get Graphics handle.");
		}
		if (pg != null) {
			// The page graphics is disposed before end so the page is finished before the job is
			// closed.
			pg.dispose();
		}
		pj.end();
	}
	else {
		System.err.println("PrintJob cancelled.");
	}
}
public void createBean(JarInfo jarInfo, String beanName, Rectangle beanBounds) {
	// Bean creation from a jar entry goes through a command and addAndDo, like the other canvas
	// edits.
	BeanCreateCommand createCommand = new BeanCreateCommand((BeanSelection)getModelSelection(), jarInfo, beanName, beanBounds);
	addAndDo(createCommand);
}
/**
 * Handle an event hookup.
 */
protected void handleEventHookup() {
	BeanFactoryView bfView = (BeanFactoryView)getView();
	BeanFactoryCanvas canvas = bfView.getCanvas();
	EventTargetDialog etDialog = (EventTargetDialog)getEventTargetDialog();
	BeanSelection bSelection = (BeanSelection)getModelSelection();

	// Same choice of source and target as handleBind: the current bean is the source and the
	// second selected wrapper, when present, is the target.
	Object target = currentBean;
	
	int numBeans = bSelection.getNumBeansSelected();
	if (numBeans > 1) {
		Object o = bSelection.getElement(1);
		if (Beans.isInstanceOf(o, Wrapper.class)) {
			Wrapper targetBean = (Wrapper)Beans.getInstanceOf(o, Wrapper.class);
			target = targetBean.getContents();
		}
	}
	// Choice lists are filled from the canvas beans before source and target are set on the
	// dialog.
	etDialog.initializeSourceTargetChoice(canvas.getBeans());
	etDialog.setSource(currentBean);
	etDialog.setTarget(target);
	
	etDialog.setVisible(true);
}
/**
 * Handle grid dialog.
 */
protected void handleGridOptions() {
	Dialog gridDialog = getGridDialog();
	// show the Grid Dialog
	gridDialog.setVisible(true);
}
/**
 * Handle Toolbox dialog.
 */
protected void handleToolboxOptions() {
	Dialog toolboxDialog = getToolboxDialog();
	// show the Toolbox Dialog
	toolboxDialog.setVisible(true);
}

protected Dialog getEventTargetDialog() {
	if (eventTargetDialog == null) {
		// Created once with the selection it works on; later calls return this same dialog.
		eventTargetDialog = new EventTargetDialog(getComponentFrame(), (BeanSelection)getModelSelection());
	}
	return eventTargetDialog;
}

/**
 * File dialog used to load bean jar files.
 */
protected FileDialog getFileDialog() {
	if (fileDialog == null) {
		// The starting directory is set only when the dialog is first built, from the project's
		// jar directory.
		fileDialog = new FileDialog(getComponentFrame(), "Load Bean Jar File", FileDialog.LOAD);
		fileDialog.setDirectory(BeanFactory.projectinfo.getJarDir());
	}	
	return fileDialog;		
}
/**
 * Bind property dialog.
 */
protected Dialog getBindPropertyDialog() {
	if (bindPropertyDialog == null) {
		// The selection is captured when the dialog is built; later calls reuse this dialog.
		bindPropertyDialog = new BindPropertyDialog(getComponentFrame(), 
													  (BeanSelection)getModelSelection());
	}

	return bindPropertyDialog;
}
protected Dialog getGridDialog() {
	if (gridDialog == null) {
	
		ResourceBundle resources = getComponentController().getResourceBundle();
		BeanFactoryView bfView = (BeanFactoryView)getView();
		BeanFactoryCanvas canvas = bfView.getCanvas();
		// The grid dialog is tied to the canvas and the controller's resource bundle, both read
		// when it is first built.
		gridDialog = new GridDialog(getComponentFrame(), canvas, resources);
	}
	return gridDialog;
}
protected Dialog getToolboxDialog() {
	if (toolboxDialog == null) {
		ResourceBundle resources = getComponentController().getResourceBundle();
		BeanFactoryView bfView = (BeanFactoryView)getView();
		// Bound to the view's toolbox at creation time.
		toolboxDialog = new ToolboxDialog(getComponentFrame(), bfView.getToolBox(), resources);
	}
	return toolboxDialog;
}
/**
 * Project info dialog
 */
protected ProjectInfoDialog getProjectInfoDialog() {
	if (projectInfoDialog == null) {
		// One project info dialog is kept, so later saves reuse the same instance.
		projectInfoDialog =  new ProjectInfoDialog(getComponentFrame());
	}
	return projectInfoDialog;
}
/**
 * Progress bar dialog.
 */
protected ProgressBarDialog getProgressBarDialog() {
	if (progressBarDialog == null) {
		// Built once at 400 by 80 with empty title and message; handleSaveAsBean fills these
		// before each use.
		progressBarDialog = new ProgressBarDialog(getComponentFrame(), 
												400, 80, "", "", ProgressBarDialog.BLOCK);
	}
	return progressBarDialog;
}
/**
 * Message dialog.
 */
protected MessageDialog getMessageDialog() {
	if (msgDialog == null) {
		// Title and message start empty and are set by each caller just before the dialog is
		// shown.
		msgDialog = new MessageDialog(getComponentFrame(),
									 "", "", "info.gif");
	}
	return msgDialog;
}
/**
 * Do the right thing when mode menus or buttons are selected/deselected/
 * Maintain menu/button sync.
 * @param source the mode button or menu item
 */
public void handleModeChange(Object source) {
	// Each branch first marks the source in its own group and then the matching control in the
	// other group, so a mode picked from the toolbar or the menu shows as selected in both.
	BeanFactoryView bfView = (BeanFactoryView)getView();
	
	// Find out the originator of the event.
	if (source instanceof TToolButton) {

		// A TToolButton that is not one of the three mode buttons is still marked in the group but
		// leaves the view's mode unchanged.
		modeButtonGroup.setSelectedComponent(source);

		if (source == layoutModeButton) {
			modeMenuGroup.setSelectedComponent(layoutModeMenuItem);
			bfView.setMode(BeanFactoryView.LAYOUT_MODE);
			return;
		}
		else if (source == hookupModeButton) {
			modeMenuGroup.setSelectedComponent(hookupModeMenuItem);
			bfView.setMode(BeanFactoryView.HOOKUP_MODE);
			return;
		}
		else if (source == previewModeButton) { 
			modeMenuGroup.setSelectedComponent(previewModeMenuItem);		
			bfView.setMode(BeanFactoryView.PREVIEW_MODE);
			return;
		}
		
	}
	else if (source instanceof CheckboxMenuItem) {
	
		modeMenuGroup.setSelectedComponent(source);

		if (source == layoutModeMenuItem) {
			modeButtonGroup.setSelectedComponent(layoutModeButton);
			bfView.setMode(BeanFactoryView.LAYOUT_MODE);
			return;
		}
		else if (source == hookupModeMenuItem) {
			modeButtonGroup.setSelectedComponent(hookupModeButton);
			bfView.setMode(BeanFactoryView.HOOKUP_MODE);
			return;			
		}
		else if (source == previewModeMenuItem) {
			modeButtonGroup.setSelectedComponent(previewModeButton);			
			bfView.setMode(BeanFactoryView.PREVIEW_MODE);
			return;
		}
	}
}
/**
 * Event handler for view toggle, when the user selects or deselects
 * a view menu item.
 * @param source the view menu item
 */
public void handleToggleView(Object source) {

	if (debug) {
		debug("handleToggleView, " + source);
	}

	if (source instanceof CheckboxMenuItem) {
		// The item's state after the toggle decides visibility, so the panel follows the checkbox.
		boolean newState = (((CheckboxMenuItem)source).getState());
		if (source == toolboxViewMenuItem) {
			setToolBoxVisible(newState);
		}
		else if (source == psheetViewMenuItem) {
			setPropertySheetVisible(newState);
		}
		else if (source == hviewerViewMenuItem) {
			setHookupViewerVisible(newState);
		}
	}
}
public void setPropertySheetVisible(boolean newState) {
	BeanFactoryView bfView = (BeanFactoryView)getView();
							
	// keep the menu item in sync with the given state
	psheetViewMenuItem.setState(newState);
	bfView.setPropertySheetVisible(newState);	
}
public void setToolBoxVisible(boolean newState) {
	BeanFactoryView bfView = (BeanFactoryView)getView();
	// keep the menu item in sync with the given state
	toolboxViewMenuItem.setState(newState);
	bfView.setToolBoxVisible(newState);
}
public void setHookupViewerVisible(boolean newState) {
	 BeanFactoryView bfView = (BeanFactoryView)getView();
							
	// keep the menu item in sync with the given state
	hviewerViewMenuItem.setState(newState);
	bfView.setHookupViewerVisible(newState);	
}
/**
 * Shows the canvas beans in a test window.
 */
public void handleTestInWindow() {

	debug("handleTestInWindow");
	// A test window that is already showing is left as it is, so a second request does nothing.
	if (testwin != null && testwin.isVisible()) {
		return;
	}
	
	// get the current selections, deselect them.
	BeanSelection selection = (BeanSelection)getModelSelection();
	// Deselects everything before testing, which also runs the selection change handling and
	// clears the current bean.
	selection.deselectAll();
	
	BeanFactoryView bfView = (BeanFactoryView)getView(); 				
	BeanFactoryCanvas canvas = bfView.getCanvas();
	// An empty canvas shows no window, though the selection has already been cleared.
	if (canvas.getComponentCount() > 0) {
		if (testwin == null) {
			testwin = new TestWindow(getComponentFrame());
		}
		// The window is refilled from the canvas on each run, so it shows the canvas as it is now.
		testwin.resetTestComponents(canvas);
		
		testwin.setSize(testwin.getPreferredSize());
		testwin.setLocation(200,200);
		testwin.setVisible(true);
		debug("after testwin.setVisible");				
	}
}
/**
 * Handle the 'load beans' command.
 */
public void handleLoadBean() {
	FileDialog fileDialog = getFileDialog();
	// Files to load will always be '.jar' files
	fileDialog.setFile("*.jar");
	fileDialog.setVisible(true);
	String selectedFile;
	// A null file name means the dialog was cancelled, so nothing is loaded.
	if ((selectedFile = fileDialog.getFile()) == null) {
		// Cancel
		return;
	} 
	else {
		MessageDialog msgDialog;
		String message = "";
		BeanFactoryView  bfView = (BeanFactoryView)getView(); 
		// The chosen directory and file name are joined by plain concatenation to form the path
		// passed to the toolbox.
		String filename = fileDialog.getDirectory() + selectedFile;
		// Load the jar file. syncButtons() below tells whether any new beans
		// were found, and the message is chosen accordingly.
		try {
			bfView.getToolBox().addBeansInJar(filename);
		}

		catch (Exception ex) {
			// A load failure is reported, and the message dialog below is still shown afterward.
			error("Load failed", ex);
		}
		
		msgDialog = getMessageDialog();
		msgDialog.setTitle("Load Bean");
		// syncButtons decides the message: true reports new beans and reminds the user to copy the
		// jar into the jar directory for automatic loading.
		if (bfView.getToolBox().syncButtons()) {
			message = fileDialog.getFile() + " has added new beans to the bean palette.";
			message += "\nRemember to copy this jar file into";
			message += "\n   " + BeanFactory.projectinfo.getJarDir();
			message += "\nif you want it automatically loaded into this palette"; 
			message += "\nthe next time you run " + getApplicationName() + ".";
		}
		else {
			message = "No new beans were loaded into the bean palette.";
		}
		msgDialog.setMessage(message);
		msgDialog.setVisible(true);
			
	}
}
/**
 * Respond to ModelSelectionEvents by updating the UI so that it's enabled properly.
 * @param event COM.ibm.desktop.ModelSelectionChangeEvent
 */
public void handleModelSelectionChange(ModelSelectionChangeEvent event) {
	// Get the selected bean and update it's property sheet
	BeanSelection beanSelection = (BeanSelection)event.getModelSelection();
	// Control states follow the count of selected beans. Example: with three selected, alignment
	// and save-as-bean are on, save-custom-bean is off.
	if (beanSelection != null) {
		int numBeans = beanSelection.getNumBeansSelected();
		debug("selectionChanged:" + beanSelection);
		setAlignmentButtonsEnabled(numBeans >= 2);
		
		// The menu items may not exist yet if selection changes come before the menus are built,
		// hence the null checks.
		if (saveCustomBeanMenuItem != null) {
			saveCustomBeanMenuItem.setEnabled(numBeans == 1);
		}
		if (saveAsBeanMenuItem != null) {
			saveAsBeanMenuItem.setEnabled(numBeans >= 2);
		}
		if (bindBeanMenuItem != null) {
			// Bind is switched off first and switched back on only when the first selected wrapper
			// reports it is bindable.
			bindBeanMenuItem.setEnabled(false);
		}
		if (numBeans >= 1) { 
			// Only the first element of the selection becomes the current bean, whatever the
			// number of beans selected.
			Object selected =  beanSelection.elements().nextElement();
			debug("handleModelSelectionChange, selected bean:" + selected);
			if (Beans.isInstanceOf(selected, Wrapper.class)) {
				Wrapper wrapper = (Wrapper)Beans.getInstanceOf(selected, Wrapper.class);
				boolean bindable = wrapper.isBindable(); 
				bindBeanMenuItem.setEnabled(bindable);
				setCurrentBean(wrapper.getContents());
			}			
		} 
		else {
			setCurrentBean(null);
		}

	}
}
protected Menu handleCreateFileMenu() {

	ResourceBundle resources = getComponentController().getResourceBundle();	

	Menu fileMenu  = super.handleCreateFileMenu();
	
	// Relabels items 1 to 3 of the base file menu from the resource bundle, so that menu must have
	// at least four items.
	fileMenu.getItem(1).setLabel(resources.getString("Open"));
	fileMenu.getItem(2).setLabel(resources.getString("Save"));
	fileMenu.getItem(3).setLabel(resources.getString("SaveAs"));	

	loadBeanMenuItem = new MenuItem(resources.getString("LoadBean"), new MenuShortcut('I'));
	saveAsBeanMenuItem = new MenuItem(resources.getString("SaveAsBean"));
	saveCustomBeanMenuItem = new MenuItem(resources.getString("SaveCustomBean"));
	printMenuItem = new MenuItem(resources.getString("Print"));
	
	saveAsBeanMenuItem.addActionListener(this);
	saveCustomBeanMenuItem.addActionListener(this);
	loadBeanMenuItem.addActionListener(this);
	printMenuItem.addActionListener(this);

	// Each insert at index 4 pushes the earlier ones down, so the final order from index 4 is
	// separator, load bean, save as bean, save custom bean, print.
	fileMenu.insert(printMenuItem,  4);
	fileMenu.insert(saveCustomBeanMenuItem,  4);
	fileMenu.insert(saveAsBeanMenuItem, 4);
	fileMenu.insert(loadBeanMenuItem,  4);
	fileMenu.insertSeparator(4);

	// The two save items start disabled until a selection enables them through
	// handleModelSelectionChange.
	saveAsBeanMenuItem.setEnabled(false);
	saveCustomBeanMenuItem.setEnabled(false);
	
	return fileMenu;
}
protected Menu handleCreateViewMenu() {

	ResourceBundle resources = getComponentController().getResourceBundle();	
	
	Menu viewMenu = super.handleCreateViewMenu();
	
	// The toolbox and property sheet start checked and the hookup viewer unchecked, the initial
	// states handleToggleView then follows.
	toolboxViewMenuItem = new CheckboxMenuItem(resources.getString("Toolbox"), true);							
	psheetViewMenuItem = new CheckboxMenuItem(resources.getString("PSheet"), true);							
	hviewerViewMenuItem = new CheckboxMenuItem(resources.getString("HookupViewer"), false);

	toolboxViewMenuItem.addActionListener(this);
	psheetViewMenuItem.addActionListener(this);
	hviewerViewMenuItem.addActionListener(this);
		
	// Checkbox toggles arrive as ItemEvents, which itemStateChanged passes on to a
	// MenuWorkerThread.
	toolboxViewMenuItem.addItemListener(this);
	psheetViewMenuItem.addItemListener(this);
	hviewerViewMenuItem.addItemListener(this);

	viewMenu.add(toolboxViewMenuItem);								 
	viewMenu.add(psheetViewMenuItem);
	viewMenu.add(hviewerViewMenuItem);							 
	
	return viewMenu;
}
/**
 * Add any menus and menu items to the menu bar.
 * @param mBar java.awt.MenuBar
 */
protected void handleCreateMenus(MenuBar mBar) {

	ResourceBundle resources = getComponentController().getResourceBundle();	

	connectMenu = new Menu(resources.getString("Connect"), true);
	bindBeanMenuItem = new MenuItem(resources.getString("Property"), new MenuShortcut('P'));
	eventBeanMenuItem = new MenuItem(resources.getString("Event"), new MenuShortcut('E'));

	// Bind stays disabled until a selection containing a bindable bean enables it.
	bindBeanMenuItem.setEnabled(false);

	modeMenu = new Menu(resources.getString("Mode"), true);
	previewModeMenuItem = new CheckboxMenuItem(resources.getString("Preview"), false);
	hookupModeMenuItem = new CheckboxMenuItem(resources.getString("Hookup"), false);
	// Layout starts checked, matching modeMenuGroup below and the layout button picked in
	// handleCreateToolButtons.
	layoutModeMenuItem = new CheckboxMenuItem(resources.getString("Layout"), true);
	optionMenu = new Menu(resources.getString("Options"), true);

	toolboxOptionMenuItem = new MenuItem(resources.getString("ToolboxOMenu"));
	gridOptionMenuItem = new MenuItem(resources.getString("GridOMenu"));

	modeMenuGroup = new ComponentGroup();
	// The group starts on layout mode so the menu and tool button groups agree before any mode
	// change.
	modeMenuGroup.setSelectedComponent(layoutModeMenuItem);

	// connect the action handlers to the menu items
	bindBeanMenuItem.addActionListener(this);
	eventBeanMenuItem.addActionListener(this);
	toolboxOptionMenuItem.addActionListener(this);
	gridOptionMenuItem.addActionListener(this);
	previewModeMenuItem.addActionListener(this);
	hookupModeMenuItem.addActionListener(this);
	layoutModeMenuItem.addActionListener(this);
	
	// Mode items also take item listeners, so a toggle reaches handleModeChange by way of
	// handleMenuItem.
	previewModeMenuItem.addItemListener(this);
	hookupModeMenuItem.addItemListener(this);
	layoutModeMenuItem.addItemListener(this);	
	
	connectMenu.add(bindBeanMenuItem);
	connectMenu.add(eventBeanMenuItem);

	modeMenu.add(layoutModeMenuItem);
	modeMenu.add(hookupModeMenuItem);
	modeMenu.add(previewModeMenuItem);
	
	optionMenu.add(gridOptionMenuItem);
	optionMenu.add(toolboxOptionMenuItem);
	
	mBar.add(modeMenu);
	mBar.add(connectMenu);
	mBar.add(optionMenu);
}
/**
 * Add the buttons to the ToolBar, set up the ToolBar.
 * @param toolBar COM.ibm.desktop.TToolBar
 */
protected void handleCreateToolButtons(TToolBar  toolBar) {
	
	ResourceBundle resources = getComponentController().getResourceBundle();	
	
	alignLeftButton = new TToolButton(getClass(), "alignL.gif", resources.getString("AlignL"),
								  	  resources.getString("AlignLText"));
	alignRightButton= new TToolButton(getClass(), "alignR.gif", resources.getString("AlignR"),
									  resources.getString("AlignRText"));
	alignCenterHButton= new TToolButton(getClass(), "alignCH.gif", resources.getString("AlignCH"),
										resources.getString("AlignCHText"));
	alignTopButton= new TToolButton(getClass(), "alignT.gif", resources.getString("AlignT"),
									resources.getString("AlignTText"));
	alignBottomButton= new TToolButton(getClass(), "alignB.gif", resources.getString("AlignB"),
									   resources.getString("AlignBText"));
	alignCenterVButton= new TToolButton(getClass(), "alignCV.gif", resources.getString("AlignCV"),
										resources.getString("AlignCVText"));
	matchSizeHButton= new TToolButton(getClass(), "matchH.gif", resources.getString("MatchH"),
									  resources.getString("MatchHText"));
	matchSizeVButton= new TToolButton(getClass(), "matchV.gif", resources.getString("MatchV"),
									  resources.getString("MatchVText"));
	matchSizeButton= new TToolButton(getClass(), "match.gif", resources.getString("MatchS"),
									 resources.getString("MatchSText"));
	distributeHButton= new TToolButton(getClass(), "distH.gif", resources.getString("DistH"),
									   resources.getString("DistHText"));
	distributeVButton= new TToolButton(getClass(), "distV.gif", resources.getString("DistV"),
									   resources.getString("DistVText"));
	layoutModeButton = new TToolButton(getClass(), "layout.gif", resources.getString("Layout"),
									   resources.getString("LayoutText"), true);
	hookupModeButton = new TToolButton(getClass(), "event.gif", resources.getString("Hookup"),
									   resources.getString("HookupText"), true);
	previewModeButton= new TToolButton(getClass(), "preview.gif", resources.getString("Preview"),
									   resources.getString("PreviewText"), true);
	modeButtonGroup = new ComponentGroup();
	// The button group starts on layout mode, matching the checked layout menu item.
	modeButtonGroup.setSelectedComponent(layoutModeButton);
	testButton = new TToolButton(getClass(), "testinwin.gif", resources.getString("TestW"),
								 resources.getString("TestWText"));
	gridButton = new TToolButton(getClass(), "grid.gif", resources.getString("Grid"),
								 resources.getString("GridText"));
	// Array order sets the toolbar order: mode buttons, then test and grid, then the alignment,
	// size and spacing buttons.
	TToolButton [] buttons = new TToolButton[] {
					 		layoutModeButton, 
							hookupModeButton, 
							previewModeButton,
							testButton,
							gridButton,
							alignLeftButton, 
							alignRightButton, 
							alignTopButton,
							alignBottomButton, 
							alignCenterHButton, 
							alignCenterVButton,
							matchSizeHButton,
							matchSizeVButton,
							matchSizeButton,
							distributeHButton,
							distributeVButton};
	for (int i = 0; i < buttons.length; i++) {
		TToolButton button =  buttons[i];
		// Separators go in before the test button and the first alignment button, splitting the
		// toolbar into three groups.
		if (button == testButton || button == alignLeftButton) {
			toolBar.addSeparator();
		}
		toolBar.add(button);
		// Each button reports clicks back to this handler, whose actionPerformed dispatches on the
		// source.
		button.addMouseListener(this);
		button.addActionListener(this);
	}
}
/**
 * Event dispatcher, all menu and tool button events come in here.
 * Menu items are handled on a worker thread.
 */
public void actionPerformed(ActionEvent evt) {
	debug("actionPerformed, event: " + evt);
	Object source = evt.getSource();

	if (source instanceof MenuItem) {
		// Menu items go to a MenuWorkerThread, while tool buttons are handled directly on the
		// calling thread below.
		new MenuWorkerThread(this, evt);
	}
	else if (source instanceof TToolButton) {

		if (source == layoutModeButton) {
			handleModeChange(layoutModeButton);
		}
		else if (source == hookupModeButton) {
			handleModeChange(hookupModeButton);			
		}
		else if (source == previewModeButton) {
			handleModeChange(previewModeButton);						
		}
		else if (source == alignLeftButton) {
			handleAlign(BeanAlignCommand.HALIGN_LEFT);
		}
		else if (source == alignRightButton) {
			handleAlign(BeanAlignCommand.HALIGN_RIGHT);
		}
	 	else if (source == alignCenterHButton) {
	 		handleAlign(BeanAlignCommand.HALIGN_CENTER);
		}	 		
		else if (source == alignTopButton ) {
			handleAlign(BeanAlignCommand.VALIGN_TOP);
		}
		else if (source == alignBottomButton) {
			handleAlign(BeanAlignCommand.VALIGN_BOTTOM);
		}	 	
	 	else if (source == alignCenterVButton) {
	 		handleAlign(BeanAlignCommand.VALIGN_CENTER);
		}	 		
	 	else if (source == matchSizeHButton) {
	 		handleAlign(BeanAlignCommand.MATCHW);
		}
	 	else if (source == matchSizeVButton)  {
	 		handleAlign(BeanAlignCommand.MATCHH);
		}
	 	else if (source == matchSizeButton) {
	 		handleAlign(BeanAlignCommand.MATCHWH);
		}	 		
	 	else if (source == distributeHButton)  {
	 		handleAlign(BeanAlignCommand.HSPACE);
		}	 		
		else if (source == distributeVButton) {
	 		handleAlign(BeanAlignCommand.VSPACE);
		}	 		
		else if (source == testButton) {
			handleTestInWindow();
		}
		else if (source == gridButton) {
			handleGridOptions();
		}
		else {
			// Tool buttons this handler does not know are passed to the base class; sources that
			// are neither menu items nor tool buttons are ignored.
			super.actionPerformed(evt);
		}
	}

}
/**
 * Enables or disables all alignment buttons, if they have been created.
 */
public void setAlignmentButtonsEnabled(boolean value) {

	// Only alignLeftButton is checked because all the alignment buttons are created together in
	// handleCreateToolButtons.
	if (alignLeftButton != null) {
		alignLeftButton.setEnabled(value);
		alignRightButton.setEnabled(value);
		alignCenterHButton.setEnabled(value);
		alignTopButton.setEnabled(value);
		alignBottomButton.setEnabled(value);
		alignCenterVButton.setEnabled(value);
		matchSizeHButton.setEnabled(value);
		matchSizeVButton.setEnabled(value);
		matchSizeButton.setEnabled(value);		
		distributeHButton.setEnabled(value);
		distributeVButton.setEnabled(value);		
	}		
		
}
/**
 * Closing the hookup viewer only unchecks its menu item.
 * @param e java.awt.event.WindowEvent
 */
public void windowClosing(WindowEvent e) {

	// Closing the hookup viewer only unchecks its menu item; this path does not go through
	// handleToggleView, and other windows get the base class handling.
	if (e.getSource() instanceof HookupViewer) {
		hviewerViewMenuItem.setState(false);
	}
	else {
		super.windowClosing(e);
	}	
}
/*
 * Same with ItemEvents
 */
public void itemStateChanged(ItemEvent e) {

	// Only menu item sources are handed off; item events from anything else are dropped.
	if (e.getSource() instanceof MenuItem) {
		new MenuWorkerThread(this, e);
	}
}
/**
 * Dispatches a menu event by source object; items it does not handle go back to the base class
 * according to the event's type.
 */
public void handleMenuItem(AWTEvent e) {

	debug("handle menuitem" + e);
	Object source = e.getSource();
	
	if (source == loadBeanMenuItem) {
		handleLoadBean();
	}
	else if (source == toolboxOptionMenuItem) {
		handleToolboxOptions();
	}
	else if (source == gridOptionMenuItem) {
		handleGridOptions();
	}
	else if (source == saveAsBeanMenuItem) {
		handleSaveAsBean();
	}
	else if (source == saveCustomBeanMenuItem) {
		handleSaveCustomBean();
	}
	else if (source == bindBeanMenuItem) {
		handleBind();
	}
	else if (source == eventBeanMenuItem) {
		handleEventHookup();
	}
	else if (source == toolboxViewMenuItem) {
		handleToggleView(source);
	}
	else if (source == psheetViewMenuItem) {
		handleToggleView(source);
	}
	else if (source == hviewerViewMenuItem) {
		handleToggleView(source);
	}
	else if (source == layoutModeMenuItem) {
		handleModeChange(source);		
	}
	else if (source == hookupModeMenuItem) {
		handleModeChange(source);		
	}
	else if (source == previewModeMenuItem) {
		handleModeChange(source);			
	}
	else if (source == printMenuItem) {
		handlePrint();
	}
	else {
		// Only ActionEvent and ItemEvent are passed on; any other event type with an unknown
		// source is ignored.
		if (e instanceof ActionEvent) {
			super.actionPerformed((ActionEvent)e);
		}
		else if (e instanceof ItemEvent) {
			super.itemStateChanged((ItemEvent)e);
		}		
	}		
}
	void error(String message) {
	System.err.println(message);
	// The message goes both to the console and to an error dialog on the component frame.
	new ErrorDialog(getComponentFrame(), message);
}
private void error(String message, Exception e) {
	// The dialog shows the message plus the exception's text, while the console gets the message
	// and the stack trace.
	String msg = message + ":\n" + e;
	System.err.println(message);
	e.printStackTrace();
	new ErrorDialog(getComponentFrame(), msg);
}
/**
 * Debug method
 * @param str java.lang.String
 */
private static void debug(String str) {
	if (debug) {
		// Each line is prefixed with the class name so the output can be told apart on the error
		// stream.
		System.err.println("BeanFactoryGUIHandler:: " +str);
	}
}
}
