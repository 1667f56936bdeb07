/*
 * Lays out the bean-building window with a tool box on the west, a scrolled canvas in the center
 * and a property sheet on the east, separated by BORDERSIZE gaps. It switches panel visibility for
 * layout, hookup and preview modes through the BeanFactory controller, and it forwards model
 * events to the canvas and the hookup viewer. The user resizes the side panels by dragging the
 * gaps: mouseDown picks the panel and arms the drag bar, mouseDrag moves the bar, and mouseUp
 * clamps the position and applies the new preferred width. Cursor changes and initialize both go
 * through getFrame, so the view must sit inside a Frame before they run.
 */
package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ModelChangeEvent;
import COM.ibm.desktop.ModelSelectionChangeEvent;
import COM.ibm.desktop.ModelView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class BeanFactoryView extends ModelView {

    public static final int LAYOUT_MODE = 0;
    public static final int HOOKUP_MODE = 1;
    public static final int PREVIEW_MODE = 2;


    public BeanFactoryView() {
        this.setPreferredSize(new Dimension(800,500));
        this.setBackground(Color.lightGray);
        this.setLayout(
          new BorderLayout(BORDERSIZE, BORDERSIZE));

        // The drag bar and floating text are added without a layout constraint and start hidden,
        // apart from the three bordered regions.
        propertysheet = new PropertySheet(2);
        toolbox = new ToolBox(2, this);
        canvas = new BeanFactoryCanvas();
		dragbar = new DragBar();
        floatingText = new FloatingText();
		this.dragbar.setVisible(false);
        this.floatingText.setVisible(false);
		this.add(dragbar);
        this.add(this.floatingText);
        Container sp = new ScrollPane();
        // The canvas is sized well beyond the view's 800x500 preferred size, so the ScrollPane
        // provides scrolling over it.
        canvas.setSize(1200, 1100);
        sp.add(canvas);
        this.add("West", toolbox);
        this.add("Center", sp);
        this.add("East", propertysheet);
    }

    public void initialize() {
        super.initialize();

        canvas.setMode(LAYOUT_MODE);
        propertysheet.setFrame( getFrame() );

        // The hookup viewer exists only from here on, so setHookupViewerVisible and
        // handleModelChange fail with a null viewer if they are called before initialize.
        hookupViewer = new HookupViewer(canvas);

        // wait until the toolbox has finished loading
        while(toolbox.isLoading()) {
            // Blocks the calling thread, polling every 300 ms and ignoring interrupts, because the
            // config data must not be applied to the tool box until it has finished loading.
            try { Thread.sleep(300); }
            catch (InterruptedException iex) { }
        }

        BeanFactory bf = (BeanFactory)getComponentController();
        toolbox.setConfigData(bf.loadConfigData());
        toolbox.initialize();
    }

    public void setHookupViewerVisible(boolean state) {
        hookupViewer.setVisible(state);
        hookupViewer.repaint();
    }

    public void setPropertySheetVisible(boolean state) {
        // A panel is hidden by shrinking its preferred width to 1 and remembering its old size, so
        // a width of exactly 1 marks it as minimized. For example, a 200x480 sheet is hidden as
        // 1x480 and later restored to 200x480. A call asking for the state already in effect only
        // revalidates.
        Dimension d = propertysheet.getSize();
        boolean minimized = (d.width==1);

        if (minimized && state==true) {
            propertysheet.setPreferredSize(oldPropertySheetSize);
        }
        else if (!minimized && state==false) {
            oldPropertySheetSize = d;
            propertysheet.setPreferredSize(new Dimension(1, d.height));
        }
        // Re-running the layout makes the BorderLayout pick up the changed preferred width.
        invalidate();
        validate();
        getCanvas().repaint();
    }

    /**
     * Layout mode shows both side panels, hookup mode hides only the tool box and leaves the
     * property sheet as it was, and preview mode hides both. Any other value changes no panel but
     * is still passed to the canvas. Visibility is routed through the controller rather than
     * through this view's own setters.
     */
    public void setMode(int mode) {
        BeanFactory bf = (BeanFactory)getComponentController();
        switch (mode) {
            case LAYOUT_MODE : bf.setToolBoxVisible(true);
                                 bf.setPropertySheetVisible(true);
                                 break;
            case HOOKUP_MODE: bf.setToolBoxVisible(false);
                               break;
             case PREVIEW_MODE : bf.setToolBoxVisible(false);
                                 bf.setPropertySheetVisible(false);
                                 break;
            default:
         }
        canvas.setMode(mode);
    }

    /**
     * Uses the same width-of-1 minimize and restore scheme as setPropertySheetVisible, applied to
     * the tool box.
     */
    public void setToolBoxVisible(boolean state) {
        Dimension d = toolbox.getSize();
        boolean minimized = (d.width==1);

        if (minimized && state==true) {
            toolbox.setPreferredSize(oldToolBoxSize);
        }
        else if (!minimized && state==false) {
            oldToolBoxSize = d;
            toolbox.setPreferredSize(new Dimension(1, d.height));
        }
        invalidate();
        validate();
        getCanvas().repaint();
    }

    // ~~~~~~~~~~~~~~~~~~~~~~ sizing, refreshing ~~~~~~~~~~~~~~~~~~~~~~

    public void setCursor(Cursor cursor) { getFrame().setCursor(cursor); }

    /**
     * Both cursor accessors act on the enclosing Frame, so they throw the getFrame Error when
     * there is no Frame.
     */
    public Cursor getCursor() { return getFrame().getCursor(); }

    /**
     * getPreferredSize and getMininumSize both return this same stored Dimension object.
     */
    public void setPreferredSize(Dimension d) { preferredSize = d; }
    public Dimension preferredSize() { return preferredSize; }

    public Dimension getPreferredSize() {
        return preferredSize();
    }

    public Dimension getMininumSize() {
        //return min size
        return preferredSize;
    }

    protected FloatingText getFloatingText() {
        return floatingText;
    }

    // ~~~~~~~~~~~~~~~~ convenience methods for children ~~~~~~~~~~~~~~~~

    public BeanFactoryCanvas getCanvas( ) { return canvas; }
    public PropertySheet getPropertySheet() { return propertysheet; }
    public HookupViewer getHookupViewer() { return hookupViewer; }

    /**
     * The target is ignored while the sheet is null or not visible. A sheet minimized to width 1
     * still counts as visible and therefore still receives it.
     */
    public void setPropertySheetTarget(Object target) {
        if (propertysheet != null && propertysheet.isVisible() )
            propertysheet.setTarget(target);
    }

    public ToolBox getToolBox() {
        return  toolbox;
    }

    // ~~~~~~~~~~~~~~~~~~~~ model/view communication ~~~~~~~~~~~~~~~~~~~~
    public void handleModelSelectionChange(ModelSelectionChangeEvent event) {
        canvas.handleModelSelectionChange(event);
    }

    /**
     * A hookup change only repaints the canvas. A bean added or removed is passed to the canvas
     * either as a Vector or as a single object, and then any open event or bind dialog has its
     * sources and targets rebuilt so it lists the current beans. In every case the hookup viewer
     * is reloaded with the model's current hookups.
     */
    public void handleModelChange(ModelChangeEvent event) {
 		super.handleModelChange(event);
        Object eventData = event.getEventData();
        debug("handleModelChange, "+event);
        if (eventData instanceof HookupAddedEvent
            || eventData instanceof HookupRemovedEvent) {
            canvas.repaint();
        }
        else if (eventData instanceof BeanAddedEvent
                 || eventData instanceof BeanRemovedEvent ) {
            if (eventData instanceof BeanAddedEvent) {
                Object addedData =
                            ((BeanAddedEvent)eventData).getEventData();
                if (addedData instanceof Vector) {
                    canvas.doInsert((Vector)addedData);
                }
                else
                    canvas.doInsert(addedData);
            }
            else if (eventData instanceof BeanRemovedEvent) {
                Object removedData =
                            ((BeanRemovedEvent)eventData).getEventData();
                if (removedData instanceof Vector) {
                    canvas.doRemove((Vector)removedData);
                }
                else
                    canvas.doRemove(removedData);
            }
            BeanFactoryGUIHandler gui =
                (BeanFactoryGUIHandler)getComponentController().getGUIHandler();

            BindPropertyDialog bindDialog =
                (BindPropertyDialog)gui.getBindPropertyDialog();
            EventTargetDialog eventDialog =
                (EventTargetDialog)gui.getEventTargetDialog();

            if (eventDialog.isVisible())  {
                debug("initializing source-targets for event dialog");
                gui.handleEventHookup();
            }
            if (bindDialog.isVisible()) {
                debug("initializing source-targets for property dialog");
                gui.handleBind();
             }
        }
        this.hookupViewer.setHookups(
            ((BeanFactoryModel)getModel()).getHookups());
    }

    /**
     * Walks up the parent chain to the first Frame and caches it for later calls. It throws an
     * Error if no ancestor is a Frame.
     */
    protected Frame getFrame() {
        if (this.frame == null) {
            Component c = this;
            while (c!= null && !(c instanceof Frame)) {
                c = c.getParent();
            }

            if (c instanceof Frame) {
                frame = (Frame)c;
            }
            else {
                throw new Error("View has no frame!");
            }
        }
        return frame;
    }

    /**
     * Only events aimed at the view itself count. On entering a divider strip, the current cursor
     * is saved unless it is already the resize cursor. Returning false leaves the event unhandled.
     */
    public boolean mouseEnter(Event evt, int x, int y) {
    	if (evt.target != this)
    	    return false;

    	if (inResizeArea(x,y)) {
    	    dragPossible = true;
    	    if (getCursor() != wResizeCursor) {
    	        oldCursor = getCursor();
    	    }
    	    setCursor(wResizeCursor);
    	}
    	return false;
    }

    /**
     * Restores the cursor saved on entry, if there is one, and clears the drag flag.
     */
    public boolean mouseExit(Event evt, int x, int y) {
    	if (evt.target != this)
    	    return false;
    	if (oldCursor != null) {
        	setCursor(oldCursor);
        	oldCursor = null;
    	}
    	dragPossible = false;
        return false;
    }

/**
 * The tool box divider is the BORDERSIZE-wide strip just right of the tool box, and the sheet
 * divider is the strip just left of the sheet. The valid area vb spans the panel plus the canvas
 * width. For example, with a tool box at x=0 and w=150 and a canvas width of 600, the strip runs
 * 150..154 and vb runs 4..754.
 */
public boolean mouseDown(Event evt, int x, int y) {
		Rectangle  bounds = this.toolbox.getBounds();
		Rectangle psbounds = this.propertysheet.getBounds();
		Rectangle cbounds  = this.canvas.getBounds();
		Rectangle tdbounds = new Rectangle(bounds.x+bounds.width,
										   bounds.y,
										   BORDERSIZE, bounds.height);
		Rectangle pdbounds =
		  new Rectangle(psbounds.x - BORDERSIZE,
						psbounds.y, BORDERSIZE, psbounds.height);
		Rectangle vb = null;
		this.dragComponent = null;
		if (tdbounds.contains(x, y)) {
			this.dragComponent = this.toolbox;
			this.dragbar.setBounds( tdbounds);
			vb = new Rectangle(bounds);
			vb.translate( BORDERSIZE, 0);
			vb.setSize( vb.width+cbounds.width, vb.height);
		} else if (pdbounds.contains(x, y)) {
			this.dragComponent = this.propertysheet;
			this.dragbar.setBounds( pdbounds);
			vb = new Rectangle(psbounds);
			vb.translate( -BORDERSIZE-cbounds.width, 0);
			vb.setSize( vb.width+cbounds.width, vb.height);
		}
		// The drag bar is armed only when the press landed on one of the two divider strips.
		if (this.dragComponent != null) {
			this.dragbar.setValidArea( vb);
			this.dragbar.setDragging( true);
		}
		return false;
	}

	public void mouseClicked(MouseEvent e)
	{

	}


/**
 * The release x is clamped into the valid area, and the new width is measured from the area's far
 * edge. For example, a tool box area starting at x=4 and released at x=204 gives a width of 200. A
 * sheet area 154..954 released at x=700 gives 954-700=254. The panel's own preferred Dimension is
 * changed and then set back on it.
 */
public boolean mouseUp(Event evt, int x, int y) {
		if (this.dragbar.isDragging()) {
			this.dragbar.setDragging( false);
			Dimension d = null;
            if (dragComponent != null) {
                d = dragComponent.getPreferredSize();
            }
			if (d != null) {
				Rectangle area = this.dragbar.getValidArea();
				if (x > area.x + area.width)
					x = area.x + area.width;
				else if (x < area.x)
					x = area.x;
				if (this.dragComponent instanceof PropertySheet) {
					d.setSize(area.x + area.width-x, d.height);
					((PropertySheet)this.dragComponent).setPreferredSize(d);
				} else if (this.dragComponent instanceof ToolBox) {
					d.setSize(x - this.dragbar.getValidArea().x, d.height);
					((ToolBox)this.dragComponent).setPreferredSize(d);
				}

				Component parent = this.dragComponent.getParent();
				if (parent != null) {
					invalidate();
					parent.validate();
				}
			}
			// Clears the drag state so that a later mouseUp with no drag does nothing.
			dragbar.setValidArea(null);
			this.dragComponent = null;
		}
		return false;
	}

	public boolean mouseDrag(Event evt, int x, int y) {

		// Moves the bar only while dragging and only when x changed. Clamping to the valid area
		// happens on release in mouseUp.
		if (this.dragbar.isDragging() && (this.dragbar.getBounds()).x != x) {
			dragbar.setX( x);
		}
		return false;
	}

    /**
     * Must compute the same divider strips as mouseDown, or the resize cursor and the draggable
     * region would disagree.
     */
    protected boolean inResizeArea(int x, int y) {
        Rectangle  bounds = toolbox.getBounds();
		Rectangle psbounds = this.propertysheet.getBounds();
        Rectangle tdbounds = new Rectangle(bounds.x+bounds.width,
                                           bounds.y,
                                           BORDERSIZE, bounds.height);
        Rectangle pdbounds =
            new Rectangle(psbounds.x - BORDERSIZE,
                          psbounds.y, BORDERSIZE, psbounds.height);

        return (tdbounds.contains(x, y) || pdbounds.contains(x, y));

    }

    /**
     * Unlike mouseEnter, this does not check evt.target. dragPossible records that the resize
     * cursor was set, so the saved cursor is restored only once after the pointer leaves a strip.
     */
    public boolean mouseMove(Event evt, int x, int y) {
        if (inResizeArea(x,y)) {
            dragPossible = true;
            if (this.getCursor() != wResizeCursor) {
                oldCursor = getCursor();
                this.setCursor(wResizeCursor);
            }
        } else {
            if (dragPossible) {
               dragPossible = false;
                if (oldCursor != null) {
                    setCursor(oldCursor);
                    oldCursor = null;
                 }
            }
        }
        return false;
    }

    private final static void debug(String s) {
        if (debug)
            System.err.println("BeanFactoryView:: "+s);
    }

    private transient HookupViewer hookupViewer;
    private transient PropertySheet propertysheet;
    private transient ToolBox toolbox;
    private transient BeanFactoryCanvas canvas;
    private transient Frame frame;

    private transient boolean dragPossible = false;
    private transient Dimension oldPropertySheetSize;
    private transient Dimension oldToolBoxSize;
    private transient Cursor oldCursor;

    /**
     * Serves both as the BorderLayout gap and as the width of the draggable divider strips, so
     * changing it changes both.
     */
    private static int  BORDERSIZE = 4;



    private static boolean debug = false;


   // the DragBar is used to dynamically set the width of the toolbox/
    // property sheet.
    private transient Dimension preferredSize;

    /**
     * The panel being resized between mouseDown and mouseUp, and null at all other times.
     */
    private transient Component dragComponent;
	private transient DragBar dragbar;
    private transient FloatingText floatingText;

    public static Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private static Cursor eResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static Cursor wResizeCursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    private static Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);


}
