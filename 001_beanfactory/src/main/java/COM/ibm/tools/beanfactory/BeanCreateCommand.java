package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.Command;

import java.awt.Rectangle;
import java.beans.Beans;

/**
 * BeanCreateCommand creates a Bean and saves the wrapper containing the
 * bean in the model.  It also selects the bean.
 */
public class BeanCreateCommand extends Command
{
    private static boolean debug = false;
    private String         beanClassName;
    private JarInfo        jarinfo;
    private Wrapper        created;
    /**
     * selection is the selection of the model in which the bean holder is to 
     * be placed.
     */
    private BeanSelection  selection;
    
    /**
     * Location and minimum size of the new bean.
     */
    private Rectangle size;

    public BeanCreateCommand() {}

    public BeanCreateCommand(BeanSelection selection, JarInfo jarinfo,
                             String beanClassName, Rectangle size)
    {
        super("Create Bean", 2);
        this.selection = selection;
        this.size = size;
        this.jarinfo = jarinfo;
        this.beanClassName = beanClassName;
    }
    
    protected void handleDo()
    {
        BeanFactoryModel model = (BeanFactoryModel)selection.getModel();
        
        try
        {
            Object bean = null;
            // With no jar, the bean is loaded through this class's own loader.
            if (jarinfo == null) {
                bean = Beans.instantiate(getClass().getClassLoader(), 
                                         beanClassName);
            } else {
                bean = jarinfo.getInstance(beanClassName);
            }
            Wrapper wrapper = new Wrapper(bean);
            
            int pwidth = wrapper.getPreferredSize().width;
            int pheight = wrapper.getPreferredSize().height;
            // size gives the location and a minimum size. The preferred size wins in any dimension
            // where it is larger.
            if (size != null) {
                wrapper.setLocation(size.x, size.y);
                wrapper.setSize(Math.max(pwidth,size.width), Math.max(pheight,size.height));
            } else {
                // With no size, the wrapper keeps its default location.
                wrapper.setSize(pwidth, pheight);
            }
            wrapper.getContentsAsComponent().invalidate();
            // Undo removes this wrapper, wherever it stands in the model by then.
            model.addBean(wrapper);
            created = wrapper;
            selection.selectBean(wrapper);
        }
        catch ( Exception ex )
        {
            // No bean was added, so a later undo has none to remove.
            created = null;
            System.out.println("BeanCreate couldn't instantiate "+beanClassName);
            ex.printStackTrace();
        }
    }

    protected void handleUndo()
    {
        BeanFactoryModel model = (BeanFactoryModel)selection.getModel();
        if (created != null) {
            model.removeBean(created);
            selection.deselectBean(created);
        }
    }

    protected void handleRedo()
    {
        // Redo builds a new bean instance rather than reusing the one undo removed.
        handleDo();
    }
	
    private static void debug (String message) {
        if (debug) {
            System.err.println("BeanCreateCommand:: "+message);
        }
    }

}
