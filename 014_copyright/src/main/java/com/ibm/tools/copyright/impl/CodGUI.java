package com.ibm.tools.copyright.impl;

import com.ibm.tools.copyright.CodUtil;
import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.file.CodFileList;
import com.ibm.tools.copyright.runtime.CodArgs;
import com.ibm.tools.copyright.runtime.CodBatchProcessor;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * 
 * CodGUI is a quick and dirty Swing-based GUI for driving the copyright
 * tool. It does not support sufficient args/properties editing to be
 * of great value.  
 * 
 */
@SuppressWarnings("serial")
public class CodGUI extends JFrame
     implements ICodEngine, DragGestureListener, DragSourceListener, Runnable, IConstants
{
  // -----------------------------------------------------------------------
  // Constants
  // -----------------------------------------------------------------------
  private static final String C =   "Licensed Internal Code - Property of Example Corp\nCopyrights On Demand\n(C)Copyright Example Corp 2004,2008. All rights reserved";  
  
  /**
   * The frame is half the screen in each dimension and centred, e.g. a 1920x1080 screen gives a
   * 960x540 frame placed at (480,270). It is made visible before the prompts so their dialogs have
   * a parent. A definitions directory is always required, but a root directory is asked for only
   * when neither a file list nor a root was supplied.
   */
  public CodGUI(CodArgs clArgs)
  {
    super(IConstants.TITLE);
    ivArgs = clArgs;
    
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int w = screenSize.width * 50/100;
    int h = screenSize.height * 50/100;
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    getContentPane().add(getContent(h));
    setSize(w,h);
    setLocation(new Point((screenSize.width-w)/2, (screenSize.height-h)/2));

    setVisible(true);
    
    URL imgURL = CodGUI.class.getResource("/com/ibm/tools/copyright/images/cod-small.png");
    if (imgURL != null)
    {
      setIconImage(new ImageIcon(imgURL).getImage());
    }
   
    if ( clArgs.isDefsDirectory() )
    {
      // A supplied definitions directory is checked instead of prompted for.
      clArgs.verifyDefsDirectory("-defs");
    }
    else
    {
      File dir = getMissingDirectoryParam("-defs", "Use the following file dialog to select the directory that contains the copyright definitions.");
      clArgs.setDefsDirectory(dir);
    }
  
    if ( !clArgs.isFileList()
      && !clArgs.isRootDir())
    {
      File dir = getMissingDirectoryParam("-root", "Use the following file dialog to select the \"root\" directory containing the source files to be scanned.");
      clArgs.setRootDir(dir);
    }

    // Passes this frame as the logging target, so the arguments are logged only after every prompt
    // has been answered.
    clArgs.log(this);
  }
  
  /**
   * Builds a vertical split with run messages on top and the error list below, and puts a row of
   * check boxes and buttons underneath. Script and Clipboard start disabled because the error list
   * stays empty until a run reports errors.
   */
  private JPanel getContent(int height)
  {
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
    JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    
    ivStatusPanel.setEditable(false);
    
    ivErrorsList.addMouseListener(new ErrorListEars());
    
    ivErrorsList.setToolTipText("You can drag a file name from this list and drop onto an editor or double-click to open in Notepad...");
    
    JPanel pSP = new JPanel(new BorderLayout());
    pSP.add(ivStatusTitle, BorderLayout.NORTH);
    pSP.add(ivStatusScrollPane, BorderLayout.CENTER);
    sp.setTopComponent(pSP);
    
    pSP = new JPanel(new BorderLayout());
    pSP.add(ivErrorsTitle, BorderLayout.NORTH);
    pSP.add(ivErrorsScrollPane, BorderLayout.CENTER);
    sp.setBottomComponent(pSP);
    // Subtracting half rounds an odd height toward the top pane, e.g. 541 gives 541 - 270 = 271.
    sp.setDividerLocation( height - height / 2 );
    p.add(sp, BorderLayout.CENTER);
    
    JPanel btnPanel = new JPanel();
    JButton closeBtn = new JButton(new CloseAction());
    closeBtn.setMnemonic('C');
    closeBtn.setToolTipText("Close the tool");
    
    ivCopyBtn = new JButton(new CopyToClipboardAction());
    ivCopyBtn.setMnemonic('L');
    ivCopyBtn.setToolTipText("Place all error file names in clipboard");
    ivCopyBtn.setEnabled(false);
    
    ivScriptBtn = new JButton(new ScriptAction());
    ivScriptBtn.setMnemonic('S');
    ivScriptBtn.setToolTipText("Generate a script for all files with errors");
    ivScriptBtn.setEnabled(false);
    
    ivRunBtn = new JButton(new RunAction());
    ivRunBtn.setMnemonic('R');
    ivRunBtn.setToolTipText("(Re)run the tool");
    
    
    btnPanel.add(ivRunBtn);   
    btnPanel.add(ivScriptBtn);
    btnPanel.add(ivCopyBtn);
    btnPanel.add(closeBtn);

    JPanel botP = new JPanel(new BorderLayout());
    JPanel cbP = new JPanel();
    // Fix is shown checked when check mode is off. Each listener inverts the current flag instead
    // of reading the box, so the box and ivArgs stay in step only while nothing else changes the
    // flag.
    JCheckBox cb = new JCheckBox("Fix", !ivArgs.isCheck());
    cb.setToolTipText("Controls if fixes are written [-check]");
    cb.addItemListener(new ItemListener()
                       {public void itemStateChanged(ItemEvent e)
                        { ivArgs.setCheck(!ivArgs.isCheck()); }});
    cbP.add(cb);
    
    cb = new JCheckBox("Verbose", ivArgs.isVerbose());
    cb.setToolTipText("Controls amount of runtime information [-verbose]");
    cb.addItemListener(new ItemListener()
                       {public void itemStateChanged(ItemEvent e)
                        { ivArgs.setVerbose(!ivArgs.isVerbose()); }});
    cbP.add(cb);
    botP.add(cbP, BorderLayout.NORTH);
    botP.add(btnPanel, BorderLayout.SOUTH);
    
    p.add(botP, BorderLayout.SOUTH);
   
    return p;
  }
  
  /**
   * Adds a newline only when the message contains none at all, so a message with an inner newline
   * but none at the end is appended without one. A null painter appends plain, unhighlighted text.
   */
  private void log(String message, Highlighter.HighlightPainter painter)
  {  
    if ( message.indexOf('\n') < 0 )
    {
      message+='\n';
    }
    if (painter == null)
    {
      ivStatusPanel.append(message);  
    }
    else
    {
      // The offset is taken before appending so the highlight starts at the first char of this
      // message; it ends before the message's last char (its newline), so it covers its own line.
      int offsetStart = ivStatusPanel.getText().length();
      ivStatusPanel.append(message);
      try
      {
        // For example, a message "abc\n" appended at offset 100 is highlighted from 100 to 103,
        // which leaves the newline out.
        ivStatusPanel.getHighlighter().addHighlight(offsetStart,
                                                    offsetStart + message.length() - 1,
                                                    painter);
      }
      catch (BadLocationException e)
      {
        System.err.println("Offset error when highlighting: " + offsetStart);
      } 
    }
    
    // Every append, highlighted or not, scrolls the status pane to its bottom.
    scrollView(ivStatusScrollPane);
  }
  
  /**
   * Indexed by severity: 0 has no highlight, and 1 to 3 paint light green, light yellow and light
   * pink backgrounds. A severity outside 0..3 throws ArrayIndexOutOfBoundsException in log2Status
   * on the caller's thread, before anything is queued.
   */
  private final Highlighter.HighlightPainter [] SC_TO_HLTR =
  {
    null,
    new DefaultHighlighter.DefaultHighlightPainter(new Color(216,238,191)),
    new DefaultHighlighter.DefaultHighlightPainter(new Color(255,255,204)),
    new DefaultHighlighter.DefaultHighlightPainter(new Color(255,204,204))
  };
  
  public void log2Status(String message, int severity)
  {
    Highlighter.HighlightPainter painter = SC_TO_HLTR[severity]; 
    // Severity 0 messages appear only in verbose mode. The batch thread calls this, so the text
    // area is changed on the event dispatch thread.
    if (ivArgs.isVerbose() || severity != SC_SIMPLE)
    {
      SwingUtilities.invokeLater(new Runnable()
                                 {public void run()
                                  { log(message, painter); }});
    }
  }

  /**
   * Each reported name is appended to the list model on the event dispatch thread. Duplicates are
   * kept, so a file reported twice appears twice.
   */
  public void log2Error(String message)
  {
    SwingUtilities.invokeLater(new Runnable()
                               {public void run()
                                { ivErrors.addElement(message); }});
  }
  
  /**
   * File selection is delegated entirely to the shared arguments object.
   */
  public CodFileList getFiles(CodRuntimeContext context)
  {
    return ivArgs.getFiles(context);
  }

  /**
   * Moves the vertical bar to its maximum only when it is not already there. A null pane or bar is
   * ignored.
   */
  private void scrollView(JScrollPane scrollPane)
  {
    if (scrollPane != null)
    {
      JScrollBar sbar = scrollPane.getVerticalScrollBar();
      if ( sbar != null
        && sbar.getValue() < sbar.getMaximum())
      {
        sbar.setValue(sbar.getMaximum());
      }
    }
  }
  
  /**
   * Runs on the thread started by RunAction. Run is re-enabled here, on the event dispatch thread
   * after the batch's messages. Script and Clipboard are enabled only when the batch reported errors.
   */
  public void run()
  {
    CodRuntimeContext context = new CodRuntimeContext(ivArgs, this);
    CodBatchProcessor batch = new CodBatchProcessor(context);
    // Blocks this background thread until the whole batch has finished.
    CodRuntimeContext.Stats stats = batch.runBatch(); 
    
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // With zero errors, Script and Clipboard stay disabled, as RunAction left them.
        if (stats.errorCount_ != 0) 
        {
          ivScriptBtn.setEnabled(true);
          ivCopyBtn.setEnabled(true);
        }
        
        ivRunBtn.setEnabled(true);
      }
    });
  }
  
  /**
   * Lazily created and shared by the directory prompts and the script target dialog; it starts
   * directories-only, and the script target dialog switches it to files.
   */
  private final JFileChooser getFileChooser()
  {
    if (ivFC == null)
    {
      ivFC = new JFileChooser();
      ivFC.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
    return ivFC;
  }
  
  /**
   * Explains which option is missing, then shows an open dialog again and again until an existing
   * directory is picked. Cancelling or closing the dialog ends the whole process with EXIT_CANCEL,
   * so this method never returns null.
   */
  private final File getMissingDirectoryParam(String arg, String msg)
  {
    JOptionPane.showMessageDialog(isVisible()?this:null,
                                  msg,
                                  "Required Argument Not Specified: " + arg,
                                  JOptionPane.INFORMATION_MESSAGE);

    // This method is called only from the constructor, before script generation can switch the
    // chooser, so the chooser still selects directories only.
    ivFC = getFileChooser();
    File result = null;
    for (;;)
    {
      int rc = ivFC.showOpenDialog(this);
      if (rc != JFileChooser.APPROVE_OPTION)
      {
        System.exit(EXIT_CANCEL);                
      }
      result = ivFC.getSelectedFile();
      if (!result.exists() || !result.isDirectory())
      {
        continue; // keep asking until an existing directory is chosen
      }
      break;
    }
    
    return result;
    
  }
  
  //-------------------------------------------------------------
  // DragListener support
  //-------------------------------------------------------------

  public void dragGestureRecognized(DragGestureEvent e)
  {
    // Packages the selected error entries as a Java file list so they can be dropped onto other
    // applications as files. An empty selection still starts a drag, carrying an empty list.
    Object [] filenames = ivErrorsList.getSelectedValues();
    ArrayList<Object> files = new ArrayList<Object>();
    for (int i=0; i<filenames.length; ++i)
    {
      // the file list flavor carries File objects, not names
      files.add(new File(filenames[i].toString()));
    }
    // The copy-drop cursor matches the ACTION_COPY recognizer registered on ivErrorsList.
    e.startDrag(DragSource.DefaultCopyDrop, new FilesTransferable(files),this);
  }
  /**
   * No drag-source callback needs any action, because a copy leaves the error list unchanged.
   */
  public void dragDropEnd(DragSourceDropEvent dsde) {}
  public void dragEnter(DragSourceDragEvent dsde) {}
  public void dragExit(DragSourceEvent dse) {}
  public void dragOver(DragSourceDragEvent dsde) {}
  public void dropActionChanged(DragSourceDragEvent dsde) {}
  
  private DragSource dragSource = new DragSource();
  private JFileChooser ivFC;
  private final CodArgs ivArgs;
  
  /**
   * Read-only status area; only log writes to it, on the event dispatch thread, and RunAction
   * clears it.
   */
  private JTextArea ivStatusPanel = new JTextArea();
  private JScrollPane ivStatusScrollPane = new JScrollPane(ivStatusPanel);
  private JButton ivRunBtn;
  private JButton ivCopyBtn;
  private JButton ivScriptBtn;
  /**
   * Backs the error list. log2Error fills it and RunAction clears it, and it is the source for the
   * clipboard, the script and drag-and-drop.
   */
  private DefaultListModel ivErrors = new DefaultListModel();
  private JList ivErrorsList = new JList(ivErrors);
  /**
   * Field initialisers run in declaration order, so dragSource and ivErrorsList must be declared
   * above this line. The recognizer registers this frame as the drag listener for the list.
   */
  private DragGestureRecognizer recognizer = dragSource.createDefaultDragGestureRecognizer(ivErrorsList, DnDConstants.ACTION_COPY, this);
  private JScrollPane ivErrorsScrollPane = new JScrollPane(ivErrorsList);
  
  private JLabel ivStatusTitle = new JLabel("Run Messages");
  private JLabel ivErrorsTitle = new JLabel("Files with Warnings and/or Errors");
 
 
  //-------------------------------------------------------------
  // global action classes
  //-------------------------------------------------------------
  
  private class CloseAction extends AbstractAction
  {
    public CloseAction()
    {
      super("Close");
    }
    public void actionPerformed(ActionEvent e)
    {
      // Exits the whole JVM with EXIT_GUI, even while a batch thread is still running.
      System.exit(EXIT_GUI);
    }
  }
  
  private class RunAction extends AbstractAction
  {
    public RunAction()
    {
      super("Run");
    }
    /**
     * Disables all three action buttons and clears both panes before a new thread is started. A
     * second run therefore cannot begin until run re-enables the Run button, and each press
     * creates its own thread.
     */
    public void actionPerformed(ActionEvent e)
    {   
      ivScriptBtn.setEnabled(false);
      ivCopyBtn.setEnabled(false);
      ivRunBtn.setEnabled(false);
      ivStatusPanel.setText("");
      ivStatusPanel.setCaretPosition(0);
      ivErrors.removeAllElements();
      
      Thread t = new Thread(CodGUI.this);
      t.start();
    }
  }
  private class CopyToClipboardAction extends AbstractAction
  {
    public CopyToClipboardAction()
    {
      super("Clipboard");
    }
    /**
     * Appends a newline after every entry, e.g. entries a and b become "a\nb\n". The 10000 is only
     * the buffer's initial capacity.
     */
    public void actionPerformed(ActionEvent e)
    {
       StringBuffer sb = new StringBuffer(10000);
       for (int i=0; i<ivErrors.size(); ++i)
       {
         sb.append(ivErrors.getElementAt(i)).append('\n');
       }
       StringSelection contents = new StringSelection(sb.toString());
       Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
       // No clipboard owner is passed, so nothing is told when the contents are replaced.
       c.setContents(contents, null);
    }
    
  }
  
  private class ScriptAction extends AbstractAction
  {
    public ScriptAction()
    {
      super("Script Generation");
    }
    
    /**
     * Asks for a template and then a target file, and writes a Windows batch script. The script
     * has a banner of echo lines, one formatted line per error entry, and a final count.
     * Cancelling either dialog writes nothing.
     */
    public void actionPerformed(ActionEvent e)
    {
      Object template = JOptionPane.showInputDialog(
                           CodGUI.this, 
                           "Enter the template for each script line to be generated using {0} or \"{0}\" where the file name should be placed.",
                           "Script Line Generation Template",
                           JOptionPane.QUESTION_MESSAGE,
                           null,
                           null,
                           ivTemplate);           
      if (template == null) return;
      
      File file = requestTargetFile();
      if (file == null) return;
      
      // The template is kept for the next use only after a target file has been chosen.
      ivTemplate = (String)template;
      
      PrintWriter pw = null;
      try
      {
        pw = CodUtil.makeWriter(file);
        String stars = "***************************************************************************"; 
        pw.println("@echo off");
        pw.println("echo " + stars);
        pw.println("echo   " + IConstants.TITLE + " generated script");
        pw.println("echo " + stars);
        pw.println("echo.");
        pw.println("echo   Template:");
        pw.println("echo    " + ivTemplate);
        pw.println("echo.");
        pw.println("echo   CMVC Notes:");
        pw.println("echo.");
        pw.println("echo    - You MAY have to manually remove \"%CMVC_TOP%\\\" from each file");
        pw.println("echo    - Ensure that CMVC_RELEASE and CMVC_TOP are set at runtime");
        pw.println("echo " + stars);
        pw.println();
        
        for (int i=0; i<ivErrors.size(); ++i)
        {
          // Each entry fills {0}, e.g. with the default template a.c becomes File -checkout "a.c"
          // followed by the remaining options. MessageFormat treats single quotes as quoting, so a
          // literal quote in the template must be doubled.
          String line = java.text.MessageFormat.format(ivTemplate, ivErrors.getElementAt(i));
          pw.println(line);
        }
        
        pw.println("echo.");
        pw.println("echo Processed " + ivErrors.size() + " files...");
      }
      catch(Exception exc)
      {
        System.err.println(exc);
        exc.printStackTrace();
      }
      finally
      {
        // Closing in finally writes out whatever was already printed, even after an error.
        try { if (pw != null) pw.close(); }
        catch(Exception exc) { System.err.println(exc); exc.printStackTrace(); }
      }
    }

    /**
     * Switches the shared chooser to files only, which also affects every later use of it. The
     * save dialog is shown again until a new name or an existing regular file is chosen, and an
     * existing directory asks again. Cancelling returns null.
     */
    private final File requestTargetFile()
    {
      File result = null;
      
      JFileChooser fc = getFileChooser();
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      for (;;)
      {
        int rc = fc.showSaveDialog(CodGUI.this);
        if (rc != JFileChooser.APPROVE_OPTION)
        {
          break;
        }
        // ivFC is the same chooser object as fc, set by getFileChooser.
        File file = ivFC.getSelectedFile();
        if (!file.exists() || file.isFile())
        {
         result = file;
         break;
        }
      }
      
      return result;
    }
    /**
     * Default template; it is replaced by the last accepted template for as long as this action
     * exists.
     */
    private String ivTemplate = "File -checkout \"{0}\" -release %CMVC_RELEASE% -relative %CMVC_TOP% -crlf";
  }

  //-------------------------------------------------------------
  // error list mouse listener
  //-------------------------------------------------------------
  class ErrorListEars extends MouseAdapter
  {
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e)
    {
      // Only a left double-click opens an entry. locationToIndex returns -1 for an empty list, but
      // otherwise returns the nearest row, even for a click below the last item.
      if ( SwingUtilities.isLeftMouseButton(e)
        && e.getClickCount() == 2 )
      {
        int index = ivErrorsList.locationToIndex(e.getPoint());
        if (index < 0)
        {
          return;
        }
        String filename = (String)ivErrors.get(index);
        try
        {
          // The file name is passed as its own argument, so spaces in it need no quoting. The
          // started process is not waited for.
          Runtime.getRuntime().exec(new String[] {"notepad", filename});
        }
        catch (Exception ex)
        {
          System.err.println(ex);
          ex.printStackTrace();
        }
      }
    }
    
  }
  
  /**
   * Offers exactly one flavor, the Java file list, and hands out the same list it was built with
   * on every request.
   */
  class FilesTransferable implements Transferable
  {
    public FilesTransferable(List<Object> data)
    {
      ivData = data;
    }
    
    public final DataFlavor fileFlavor = DataFlavor.javaFileListFlavor;
    public final DataFlavor [] flavors = { fileFlavor };
    private final List<DataFlavor> flavorList = Arrays.asList(flavors);
    
    private Object ivData;
    
    public synchronized DataFlavor[] getTransferDataFlavors()
    {
      return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
      return flavorList.contains(flavor);
    }

    /**
     * Any flavor other than the file list is rejected with UnsupportedFlavorException.
     */
    public synchronized Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException
    {
      if (isDataFlavorSupported(flavor))
      {
        return ivData;  
      }
      throw new UnsupportedFlavorException(flavor);
    }
  }
}
