package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ComponentController;
import COM.ibm.desktop.ModelSelectionChangeEvent;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The Canvas on which the Java Beans appear.
 * This canvas interfaces with JavaBeans.
 */
public class BeanFactoryCanvas extends Panel
{
    // Debugging support

    private static boolean debug = false;

    // Color helpers used in hookup mode 
    final Color hookupColor = Color.black;
    final Color hookupArrowColor1 = Color.green;
    final Color hookupArrowColor2 = Color.blue;

    private EventListener eventListener;

    // The rubber band rectangles used for drawing and manipulating Beans.
    // This transient vector contains geometric definitions needed to display the rectangle.
    // Used by paint() in selecting, resizing and moving Wrappers.
    // When no rectangle is being manipulated, this is a vector having no elements.
    private transient Vector rubberBoxes = new Vector();

    // The move in progress, if any
    private transient BeanMoveCommand moveCommand;

    // Stored version of rubberBoxes for use in performing a move, in startMove()
    private transient Vector moveStartBoxes;

    // The resize in progress, if any
    private transient BeanResizeCommand resizeCommand;

    // The resize Cursor which tells what kind of resize is in progress.
    private transient Cursor resizeCursor;

    // The selection in progress, if any.
    // User selects some beans, making visible the rubber band rectangle;
    // when the mouse is released, selection of the beans occurs.
    private transient BeanSelectionCommand selectionCommand;

    // Draw a line connecting a just-selected, source Wrapper with a target Wrapper.
    // The target is currently selected as the mouse is dragged inside that Wrapper.
    private transient ConnectionLine connectionLine;
    // How you determine which type of resize operation the user wants to perform.
    // The cursor (picture) is displayed on parent Frame when user mouseDragged thru a resize box of a Bean.
    private static Cursor nwResizeCursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
    private static Cursor neResizeCursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
    private static Cursor swResizeCursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
    private static Cursor seResizeCursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
    private static Cursor crosshairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    private static Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static Cursor nResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private static Cursor sResizeCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
    private static Cursor eResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static Cursor wResizeCursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    private static Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    private static Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    // Reference to the BeanFactory
    private BeanFactory bf;

    // Use this reference for working with the Frame
    private Frame frame;

    // Used for painting the grid onto the canvas
    private GridPainter gridPainter;

    // The back buffer
    private transient Image buffer;
    // The back buffer's current size
    private Dimension bufsize;

    // Is snap turned on?
    private boolean snapToGrid = false;
    // Should grid be showing?
    private boolean gridOn = false;

    private int mode;
    private Color gridColor = new Color(120, 0, 200);

    // Corners of a rectangle, used as resize anchors
    private static final int NE_CORNER = 0;
    private static final int NW_CORNER = 1;
    private static final int SE_CORNER = 2;
    private static final int SW_CORNER = 3;

//////////////////////////////////////////////////////////////////////////
//////////////=====INITIALIZATION METHODS===========//////////////////////
//////////////////////////////////////////////////////////////////////////    
    /**
     * Initialize!
     **/
    public BeanFactoryCanvas() {
        super();
        initialize();
    }

    /**
     * Initialize the container.
     **/
    protected void initialize() {

        // Configure the canvas.
        setLayout(null);
        mode = BeanFactoryView.LAYOUT_MODE;

        // Add ourself as a mouse listener so we can handle mouse down, drag, up events.
        eventListener = new EventListener();
        addMouseListener(eventListener);
        addMouseMotionListener(eventListener);
    }

    /**
     * Interface method to tell the BeanFactoryCanvas to give the user a cursor to
     *   drag out a rectangle on the Canvas.  The call will block until mouse up
     *   is done and it will return a Rectangle of the selected area
     */
    protected Rectangle waitForSelectionRectangle() {
        return eventListener.waitForSelectionRectangle();
    }

    /**
     * Retrieve the Frame which contains this Canvas
     **/
    protected Frame getFrame() {
        // The Frame is looked up once and cached. A canvas outside any Frame throws an Error.
        if (frame == null) {
            Component c = this;
            while (c != null && !(c instanceof Frame))
                c = c.getParent();
            if (c instanceof Frame)
                frame = (Frame) c;
            else
                throw new Error("BeanFactoryCanvas has no frame!");
        }
        return frame;
    }

    /**
     * Handles a model selection change by selecting the Wrapper of each selected Bean.
     * @param event a ModelSelectionChangeEvent
     **/
    public void handleModelSelectionChange(ModelSelectionChangeEvent event) {
        BeanSelection newmodelSelection = (BeanSelection) event.getModelSelection();
        Component component;
        Wrapper wrapper;
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            component = getComponent(i);
            if (component instanceof Wrapper) {
                wrapper = (Wrapper) component;
                if (newmodelSelection.containsBean(wrapper))
                    wrapper.setSelected(true);
                else
                    wrapper.setSelected(false);
            }
        }
        repaint();
    }

    /**
     * @return the int representing the current mode
     **/
    public int getMode() {
        return this.mode;
    }

    /**
     * @return the String representing the current mode
     **/
    public String getModeAsString() {
        ResourceBundle resources = getBeanFactory().getResourceBundle();
        String modeString = "";
        // Mode 0 is layout, 1 is hookup and 2 is preview. Any other value yields just " mode".
        switch (mode) {
            case BeanFactoryView.LAYOUT_MODE:
                modeString = resources.getString("Layout");
                break;
            case BeanFactoryView.HOOKUP_MODE:
                modeString = resources.getString("Hookup");
                break;
            case BeanFactoryView.PREVIEW_MODE:
                modeString = resources.getString("Preview");
                break;
        }
        modeString = modeString + " mode";
        return modeString;
    }

    /**
     * sets the mode
     **/
    public void setMode(int mode) {
        this.mode = mode;
        // Changing mode always clears the model selection first.
        BeanSelection newmodelSelection = (BeanSelection) getBeanFactory().getModelSelection();
        if (newmodelSelection != null)
            newmodelSelection.deselectAll();

        // Preview mode
        if (mode == BeanFactoryView.PREVIEW_MODE)
            setBackground(Color.lightGray);
        else
            setBackground(Color.gray);
        Component comp;
        Wrapper wr;
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            comp = getComponent(i);
            if (comp instanceof Wrapper) {
                wr = (Wrapper) comp;
                wr.setMode(mode);
            }
        }
        repaint();
    }

    /**
     * looks for the Wrapper corresponding to the input bean
     **/
    protected Wrapper getWrapperForBean(Object bean) {
        Wrapper wrapper = null;
        Component comp;
        Wrapper wr;
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            comp = getComponent(i);
            if (comp instanceof Wrapper) {
                wr = (Wrapper) comp;
                // Beans are matched by identity, and the first matching Wrapper wins. The result
                // is null when there is no match.
                if (bean == wr.getContents()) {
                    wrapper = wr;
                    break;
                }
            }
        }
        return wrapper;
    }

    /**
     * looks for the component corresponding to the input bean
     **/
    protected Component getComponentForBean(Object bean) {
        Component component = null;
        // A bean that is itself a Component is returned as is, without checking that it is on this
        // canvas.
        if (bean instanceof Component) {
            component = (Component) bean;
            return component;
        }

        int count = getComponentCount();
        Component comp;
        Wrapper wr;
        for (int i = 0; i < count; i++) {
            comp = getComponent(i);
            if (comp instanceof Wrapper) {
                wr = (Wrapper) comp;
                if (wr.getContents() == bean) {
                    component = wr.getContentsAsComponent();
                    break;
                }
            }
        }
        return component;
    }

    /**
     *  returns the beans contained in the canvas
     **/
    protected Object[] getBeans() {
        int count = getComponentCount();
        // The array has one slot per child component, and slots for non-Wrapper children stay
        // null.
        Object[] res = new Object[count];
        for (int i = 0; i < count; i++) {
            Component comp = getComponent(i);
            if (comp instanceof Wrapper) {
                Wrapper wr = (Wrapper) comp;
                res[i] = wr.getContents();
            }
        }
        return res;
    }

    /**
     * Retrieve the Wrappers that touch a rectangle.
     *  The rectangle's coordinates are relative to the same space as the Beans' Wrappers.
     * @param rect the Rectangle (a rubberBox indicating the area a user is selecting)
     **/
    protected Object[] getBeansInArea(Rectangle rect) {
        // The result holds the Wrappers themselves, not their contents. It is an empty array, not
        // null, when nothing touches rect.
        int numbeans = getComponentCount();
        Vector v = new Vector();
        Component component;
        Wrapper wrapper;
        for (int i = 0; i < numbeans; i++) {
            component = getComponent(i);
            if (component instanceof Wrapper) {
                wrapper = (Wrapper) component;
                if (rect.intersects(wrapper.getBounds()))
                    v.addElement(wrapper);
            }
        }
        Object[] res = new Object[v.size()];
        v.copyInto(res);
        return res;
    }

    /**
     * This sets the color of the grid, to the parameter grColor.
     * @param grColor The Color that you want to set the grid to
     */
    public void setGridColor(Color grColor) {
        gridColor = grColor;
    }

    /**
     * Returns the Color of the grid.
     */
    public Color getGridColor() {
        return gridColor;
    }

    /**
     * This sets the distance between nodes on the grid, using
     * the parameter gridSize.
     * @param gridSize The size that you want to set the grid to
     */
    public void setGridSize(int gridSize) {
        // The grid size is a static field of GridPainter, so it is shared by every canvas.
        GridPainter.gridSize = gridSize;
        repaint();
    }

    /**
     * Returns the size of the grid.  Size refers to the distance
     * between nodes on the grid.
     */
    public int getGridSize() {
        return GridPainter.gridSize;
    }

    /**
     * Returns whether the beans being moved snap to the grid or not.
     * If this is true, the move snaps to the grid.  If this is false, 
     * the Bean falls wherever it is droped.
     */
    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    /**
     * Sets whether beans being moved around snap
     * to the grid or not.
     * @param bSet the boolean you use to set the value to
     */
    public void setSnapToGrid(boolean bSet) {
        snapToGrid = bSet;
    }

    /**
     * Tells you whether or not a grid is showing.
     */
    public boolean isGridOn() {
        return gridOn;
    }

    /**
     * Sets the grid on or off.  A parameter of true will
     * turn the grid on.  False turns it off.
     * @param bSet true or false; whether or not you want the grid to 
     * appear in the Bean Factory.
     */
    public void setGridOn(boolean bSet) {
        gridOn = bSet;
        repaint();
    }

//////////////////////////////////////////////////////////////////////////
//////////////=====MODEL MANIPULATION METHODS===========////////////////////
//////////////////////////////////////////////////////////////////////////

    /**
     * Return true if this is a two-way hookup, meaning that the exact opposite hookup
     *  comes earlier in the list;
     **/
    private static boolean isTwoWayHookup(HookupWrapper hwrap, Vector hvec, int ihookup) {
        for (int i = 0; i < ihookup; i++) {
            HookupWrapper hhw = (HookupWrapper) hvec.elementAt(i);
            if (hwrap.source == hhw.target && hwrap.target == hhw.source) {
                // true means a two-way hookup
                return true;
            }
        }
        return false;
    }

    /**
     * Draw all the existing hookups created in hookup mode;
     *  Iterate through each Hookup in the model and draw
     *  an arrow with its labels.
     * @param g the graphics    
     */
    void drawHookups(Graphics g) {
        BeanFactoryModel model = (BeanFactoryModel) getBeanFactory().getModel();
        if (g == null || model == null)
            return;
        Vector hookups = model.getHookups();


        if (hookups == null)
            return;
        FontMetrics fm = g.getFontMetrics();

        for (int i = 0; i < hookups.size(); i++) {
            HookupWrapper hw = (HookupWrapper) hookups.elementAt(i);
            Wrapper sourceWr = getWrapperForBean(hw.source);
            Wrapper targetWr = getWrapperForBean(hw.target);

            // Skip a hookup whose source or target is missing
            if (sourceWr == null || targetWr == null)
                continue;

            Point source = sourceWr.getCenter();
            Point target = targetWr.getCenter();

            boolean bidirectional;
            // Only earlier entries are checked, so of an opposite pair only the later hookup is
            // flagged. That one gets the second arrow colour and labels on the left, keeping the
            // two label sets on opposite sides.
            if (isTwoWayHookup(hw, hookups, i))
                bidirectional = true;
            else
                bidirectional = false;

            // draw arrowline
            Arrow arrow = new Arrow(source, BeanFactoryUtil.edgeIntersection(source, targetWr.getBounds()), 10, 6);

            // Draw the arrow tip using a polygon, whose apex is the target point, the two wings
            //  are the left and right barb.
            Point arrowBase = arrow.getArrowBase();
            Point leftBarb = arrow.getLeftBarb();
            Point rightBarb = arrow.getRightBarb();
            Point tip = arrow.getArrowTip();

            // We now have the array of X and Y points of the triangle.
            int xpoints[] = {leftBarb.x, tip.x, rightBarb.x};
            int ypoints[] = {leftBarb.y, tip.y, rightBarb.y};

            // turn on the color for the hookup Line
            g.setColor(hookupColor);
            g.drawLine(arrowBase.x, arrowBase.y, tip.x, tip.y);

            if (bidirectional == true)
                g.setColor(hookupArrowColor2);
            else
                g.setColor(hookupArrowColor1);

            g.fillPolygon(xpoints, ypoints, 3);
            // Labels start at the midpoint of the two centres. Source (0,0) and target (100,40)
            // put them at (50,20).
            int xOffset = (target.x - source.x) / 2;
            int yOffset = (target.y - source.y) / 2;

            int xcoord = source.x + xOffset;
            int ycoord = source.y + yOffset;

            for (int j = 0; j < hw.labels.size(); j++) {
                String labelString = (String) hw.labels.elementAt(j);

                if (bidirectional == true) {
                    // Two-way labels end 3 pixels left of the midpoint, while one-way labels begin
                    // 3 pixels right of it.
                    int width = fm.stringWidth(labelString);
                    g.drawString(labelString, xcoord - width - 3, ycoord);
                } else
                    g.drawString(labelString, xcoord + 3, ycoord);
                // Each further label is placed one font height lower.
                ycoord = ycoord + fm.getHeight();
            }
        }
    }

    /**
     * the ConnectionLine is drawn onto the canvas when a user makes a connection
     * It is actually drawn and redrawn at Canvas.paint time
     **/
    void drawHookupConnection(int x, int y) {
        connectionLine.p2 = new Point(x, y);
        repaint();
    }

    /**
     * Update the display, using a back buffer.
     **/
    public synchronized void update(Graphics g) {
        // Painting directly skips the background clear the default update performs. paint already
        // clears the visible area in the buffer.
        paint(g);
    }

    /**
     * Prepare the back buffer.
     */
    protected void initBuffer() {
        // Verify the back buffer is initialized and perhaps resize it if the window's been resized.
        if (buffer == null || !bufsize.equals(getSize())) {
            // The buffer always matches the canvas size and is recreated after every resize.
            bufsize = getSize();
            buffer = createImage(bufsize.width, bufsize.height);
        }
    }

    /**
     * Paint to the back buffer.
     **/
    public void paint(Graphics g) {
        super.paint(g);

        // The grid shows in editing mode, the hookups in hookup mode
        boolean paintGrid = gridOn && (mode == BeanFactoryView.LAYOUT_MODE);
        boolean paintHookups = (mode == BeanFactoryView.HOOKUP_MODE);

        initBuffer();
        Graphics goffscreen = buffer.getGraphics();

        // Obtain the properties of the ScrollPane so we can use like a sliding window over the frame
        ScrollPane scrollPane = (ScrollPane) getParent();
        // The parent must be a ScrollPane, or the cast fails. The scroll position and viewport
        // size give the visible area in canvas coordinates.
        Point pt = scrollPane.getScrollPosition();
        Dimension size = scrollPane.getSize();
        Rectangle rect = new Rectangle(pt.x, pt.y, size.width, size.height);

        // Clear the visible area
        goffscreen.setFont(getFont());
        goffscreen.setColor(getBackground());
        goffscreen.setClip(rect);
        goffscreen.clearRect(rect.x, rect.y, rect.width, rect.height);

        // Paint the grid onto the canvas if "gridOn" is set
        if (paintGrid) {
            if (gridPainter == null)
                gridPainter = new GridPainter(GridPainter.SQUARE);
            gridPainter.paint(goffscreen, rect, gridColor);
        }

        // Now paint the hookups
        if (paintHookups)
            drawHookups(goffscreen);

        if (rubberBoxes.size() > 0) {
            goffscreen.setColor(Color.red);
            Enumeration rubberboxes = rubberBoxes.elements();
            while (rubberboxes.hasMoreElements()) {
                Rectangle box = (Rectangle) rubberboxes.nextElement();
                goffscreen.drawRect(box.x, box.y, box.width, box.height);
            }
        }
        if (connectionLine != null) {
            connectionLine.paint(goffscreen);
        }

        g.clearRect(rect.x, rect.y, rect.width, rect.height);
        // Source and destination rectangles are the same, so only the visible part of the
        // full-size buffer is copied, with no offset.
        g.drawImage(buffer, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, this);
        goffscreen.dispose();
    }
//////////////////////////////////////////////////////////////////////////
//////////////========MOUSE METHODS===============/////////////////////////
//////////////////////////////////////////////////////////////////////////

    /**
     * Return the Bean the user wants to make a connection to.
     **/
    protected Object getConnection() {
        return null;
    }

    /**
     * Find the location of component _component in the same coordinate space as
     * "this".  For Beans in the canvas, you typically call this method to
     * return Wrappers' coordinates for this canvas, i.e. for "this."
     * The returned Rectangle holds the location and also the size.  
     * @param _component The component for which you want to get the local coordinates 
     * @return the rectangle representing the location of <code>_component</code> in
     * this object.  If the local coordinates cannot be determined, an empty
     * rectangle is returned.
     */
    Rectangle getLocalCoordinates(Component _component) {
        int w = _component.getSize().width;
        int h = _component.getSize().height;
        int x = 0;
        int y = 0;
        Component breadcrumb = _component;
        while (breadcrumb != null) {
            // we got to "this"
            if (breadcrumb == this)
                return new Rectangle(x, y, w, h);
            // Locations are summed up the parent chain. A component at (5,5) inside a panel at
            // (20,30) yields (25,35).
            x += breadcrumb.getLocation().x;
            y += breadcrumb.getLocation().y;
            breadcrumb = breadcrumb.getParent();
        }
        // we didn't find it!
        return new Rectangle(0, 0, 0, 0);
    }

    /**
     * Begin moving, resizing or connecting the selected Beans.
     **/
    void manipulateTheSelection(BeanSelection modelSelection, Wrapper whichContains, int x, int y) {
        Cursor cursor;
        cursor = getFrame().getCursor();
        // Cursors are compared by reference, so this works only when the frame cursor was set from
        // these same predefined instances.
        if (cursor == moveCursor) {
            startMove(x, y, modelSelection);
        } else if (whichContains.getMode() == BeanFactoryView.LAYOUT_MODE) {
            // In mode 0 a press with any other cursor does nothing. No rubber box or command is
            // created.
            if (cursor == nwResizeCursor || cursor == swResizeCursor || cursor == neResizeCursor || cursor == seResizeCursor || cursor == nResizeCursor || cursor == eResizeCursor || cursor == sResizeCursor || cursor == wResizeCursor) {
                startResize(cursor, modelSelection);
            }
        } else if (whichContains.getMode() == BeanFactoryView.HOOKUP_MODE) {
            int x0 = whichContains.getLocation().x;
            int y0 = whichContains.getLocation().y;
            
            // The handle lookup needs coordinates relative to the wrapper, so the wrapper's
            // location is subtracted again. A negative index means the press missed every handle.
            int handleindex = whichContains.getHandleForLocation(x-x0, y-y0);
            if (handleindex<0)
              return;
            
            // Even handles start an event hookup (type 1), odd ones a bind (type 0)
            if ((BeanFactoryUtil.isEven(handleindex)))
                connectionLine = new ConnectionLine(new Point(x, y), null, ConnectionLine.HOOKUP);
            else
                connectionLine = new ConnectionLine(new Point(x, y), null, ConnectionLine.BIND);
        }
    }

    /**
     * Start selecting Beans.
     * @param x,y The location of the mouse
     **/
    void startSelection(BeanSelection modelSelection, int x, int y) {
        // A second press while a selection is open is ignored.
        if (selectionCommand != null)
            return;

        // The rubber box starts with zero size at the press point. Later drags replace it through
        // getResizeBox.
        Rectangle rubberbox = new Rectangle(x, y, 0, 0);
        selectionCommand = new BeanSelectionCommand(modelSelection, rubberbox);
        rubberBoxes.removeAllElements();
        rubberBoxes.addElement(rubberbox);
        repaint();
    }

    /**
     * Start moving Beans around; create a BeanMoveCommand.
     **/
    void startMove(int x, int y, BeanSelection modelSelection) {

        // instantiate the BeanMoveCommand to be used when moving the selected Beans.
        moveCommand = new BeanMoveCommand(modelSelection, new Point(x, y));

        // Add this BeanMoveCommand to the model's list of Commands.        
        getBeanFactory().addAndDo(moveCommand);

        // Create an initial rubberBoxes vector which mirrors the selected Wrappers
        rubberBoxes.removeAllElements();
        // rubberBoxes is filled in the selection's own order. finishMove hands positions to
        // moveCommand in that same order, so the two lists must stay aligned.
        Enumeration enumeration = modelSelection.elements();
        while (enumeration.hasMoreElements()) {
            Rectangle rect;
            Wrapper wrapper = (Wrapper) enumeration.nextElement();
            rect = wrapper.getBounds();
            rubberBoxes.addElement(rect);
        }

        // Freeze the rubberBoxes so later we can compute delta coords
        moveStartBoxes = (Vector) rubberBoxes.clone();

        repaint();
    }

    /**
     * Finished moving Beans; move the final positions into the BeanMoveCommand.
     **/
    void finishMove(Point p, int x, int y) {
        Vector v = new Vector();
        for (int i = 0; i < rubberBoxes.size(); i++) {
            Rectangle rect = (Rectangle) rubberBoxes.elementAt(i);
            v.addElement(new Point(rect.x, rect.y));
        }

        // Wrappers positions are changed here
        moveCommand.move(v);
        
        // Clearing these ends the move, so later drags fall through to the other operations.
        moveCommand = null;
        moveStartBoxes = null;
        doLayout();

        // Reset the cursor back to the regular arrow
        getFrame().setCursor(defaultCursor);
        
        rubberBoxes.removeAllElements();
        repaint();
    }

    /**
     * Finished selecting Beans; move the final values into the BeanSelectionCommand.
     **/
    void finishSelection() {
        if (rubberBoxes.isEmpty() == false) {

            // Get the Beans that interesect this rubberBox
            Object[] selection = getBeansInArea((Rectangle) rubberBoxes.firstElement());

            if (selection != null) {
                // set the selected beans in the BeanSelectionCommand
                selectionCommand.setSelection(selection);

                // Add the command to the model's list of commands.
                getBeanFactory().addAndDo(selectionCommand);
            }
            rubberBoxes.removeAllElements();
        }
        selectionCommand = null;
        repaint();
    }

    /**
     * Start resizing Beans.
     **/
    void startResize(Cursor cursor, BeanSelection modelSelection) {
        int numBeansSelected = modelSelection.getNumBeansSelected();
        if (numBeansSelected > 0) {
            // Only the first selected bean's bounds become the rubber box, even when several are
            // selected.
            Rectangle rubberbox = ((Wrapper) modelSelection.firstElement()).getBounds();
            resizeCursor = cursor;
            // The resize command stores the anchor with the original size. Drags then read it back
            // as the fixed corner.
            Point anchor = getAnchorPoint(cursor, rubberbox);

            // Create the resizeCommand, initializing with the anchor and the current size
            resizeCommand = new BeanResizeCommand(modelSelection, new Rectangle(anchor.x, anchor.y, rubberbox.width, rubberbox.height));
            rubberBoxes.removeAllElements();
            rubberBoxes.addElement(rubberbox);

            // Add this BeanResizeCommand to the model's list of Commands.
            getBeanFactory().addAndDo(resizeCommand);
        }
        repaint();
    }

    /**
     * Create the anchor point given the Rectangle and anchor corner.
     * @param rect the current rectangle
     * @param mode indicates which of the corners of the Rectangle is desired for the anchor.
     * @return the desired anchor Point
     */
    static Point createAnchorPoint(Rectangle rect, int mode) {
        // A mode outside the four corner constants returns (0,0).
        Point point = new Point(0, 0);
        switch (mode) {
            case NE_CORNER:
                point.x = (rect.x + rect.width);
                point.y = (rect.y);
                break;
            case NW_CORNER:
                point.x = (rect.x);
                point.y = (rect.y);
                break;
            case SE_CORNER:
                point.x = (rect.x + rect.width);
                point.y = (rect.y + rect.height);
                break;
            case SW_CORNER:
                point.x = (rect.x);
                point.y = (rect.y + rect.height);
                break;
        }
        return point;
    }

    /**
     * Anchors are the key to resizing.
     * Given the rect's coords and a Cursor (when dragging)
     *   this routine returns an anchor point (where resizing starts) as a Point.
     * @param cursor The cursor
     * @param rect the rectangle
     * @return the Point
     */
    static Point getAnchorPoint(Cursor cursor, Rectangle rect) {
        Point anchor;
        // The anchor is the corner opposite the edge or corner being dragged. Its x and y stay
        // fixed while the rubber box follows the mouse. Edge cursors keep the original width or
        // height from rect.
        if (cursor == nwResizeCursor)
            anchor = createAnchorPoint(rect, SE_CORNER);
        else if (cursor == swResizeCursor || cursor == wResizeCursor)
            anchor = createAnchorPoint(rect, NE_CORNER);
        else if (cursor == neResizeCursor || cursor == nResizeCursor)
            anchor = createAnchorPoint(rect, SW_CORNER);
        else if (cursor == seResizeCursor || cursor == eResizeCursor || cursor == sResizeCursor)
            anchor = createAnchorPoint(rect, NW_CORNER);
        else
            anchor = new Point(rect.x, rect.y);
        return anchor;
    }

    /**
     * Return the rubber box originating at the anchor and "touching" the mouse point.
     * @param rect the anchor rectangle
     * @param x, y the coordinates of the mouse
     * @return the Rectangle
     */
    Rectangle getResizeBox(Rectangle rect, int x, int y) {
        // rect is the fixed anchor from the resize or selection command, with the original size.
        // The mouse point is the moving corner. For the corner cursors, anchor (200,200) and mouse
        // (150,170) give width 50 and height 30.
        Rectangle resizeBox = new Rectangle(rect);
        // Every result is at least 10 by 10, including a selection box that has barely been
        // dragged.
        int yMin = 10;
        int xMin = 10;
        // When the anchor is to the right or below, x and y are clamped so the moving edge stays
        // at least 10 pixels from the anchor. With anchor x 200 and mouse x 195, the left edge
        // stays at 190.
        if (resizeCursor == nwResizeCursor) {
            resizeBox.width = rect.x - x;
            resizeBox.height = rect.y - y;
            resizeBox.x = Math.min(rect.x - xMin, x);
            resizeBox.y = Math.min(rect.y - yMin, y);
        } else if (resizeCursor == neResizeCursor) {
            resizeBox.width = x - rect.x;
            resizeBox.height = rect.y - y;
            resizeBox.y = Math.min(rect.y - yMin, y);
        } else if (resizeCursor == swResizeCursor) {
            resizeBox.width = rect.x - x;
            resizeBox.height = y - rect.y;
            resizeBox.x = Math.min(rect.x - xMin, x);
        } else if (resizeCursor == seResizeCursor) {
            resizeBox.width = x - rect.x;
            resizeBox.height = y - rect.y;
        } else if (resizeCursor == nResizeCursor) {
            resizeBox.height = rect.y - y;
            resizeBox.y = Math.min(rect.y - yMin, y);
        } else if (resizeCursor == sResizeCursor) {
            resizeBox.height = y - rect.y;
        } else if (resizeCursor == eResizeCursor) {
            resizeBox.width = x - rect.x;
        } else if (resizeCursor == wResizeCursor) {
            resizeBox.width = rect.x - x;
            resizeBox.x = Math.min(rect.x - xMin, x);
        } else {
            // A selection in progress has no resize cursor, so its box is spanned from the press
            // point in any direction. Anchor (50,50) and mouse (20,80) give x 20, y 50, width 30,
            // height 30.
            resizeBox.x = Math.min(rect.x, x);
            resizeBox.y = Math.min(rect.y, y);
            resizeBox.height = Math.max(rect.y, y) - resizeBox.y;
            resizeBox.width = Math.max(rect.x, x) - resizeBox.x;
        }

        // Force the resize to be no smaller than xMin by yMin.
        resizeBox.width = Math.max(xMin, resizeBox.width);
        resizeBox.height = Math.max(yMin, resizeBox.height);
        return resizeBox;
    }

    /**
     * Finished resizing Beans.  Move the new bounds into the BeanResizeCommand.
     **/
    void finishResize() {
        // This requires the box placed by startResize to still be present.
        Rectangle newbox = (Rectangle) rubberBoxes.firstElement();

        // Set the newbounds, and BeanResizeCommand will resize the selected Wrappers
        resizeCommand.setNewBounds(newbox);

        resizeCommand = null;
        resizeCursor = null;
        rubberBoxes.removeAllElements();

        // Reset cursor back to arrow
        getFrame().setCursor(defaultCursor);
        repaint();
    }

    /**
     * Drag the Beans.
     *  Moving the Beans is a matter of moving each rubberBox that belongs to the Beans.
     * @param p the starting point of the move
     * @param x, y The coordinates of the mouse
     **/
    void moveRubberBoxes(Point p, int x, int y) {
        if (rubberBoxes.isEmpty() == false) {
            Enumeration enumeration;
            Rectangle oldrect;
            Rectangle rect;
            // The delta is measured from the press point, not from the previous drag event. Each
            // drag therefore repositions the boxes absolutely, and rounding or snapping never
            // accumulates.
            int dx = x - p.x;
            int dy = y - p.y;
            rubberBoxes.removeAllElements();
            repaint();
            // Boxes are rebuilt from the copies frozen in startMove, not from the current ones.
            // Each new Rectangle keeps those originals unchanged for the next drag.
            enumeration = moveStartBoxes.elements();
            while (enumeration.hasMoreElements()) {
                oldrect = (Rectangle) enumeration.nextElement();
                rect = new Rectangle(oldrect.x + dx, oldrect.y + dy, oldrect.width, oldrect.height);
                if (isSnapToGrid()) {
                    // Snap the new rectangle to the grid
                    int grdsize = getGridSize();
                    // Integer division snaps toward zero. With a grid size of 10, x = 37 becomes
                    // 30, and x = -7 becomes 0 rather than -10. A grid size of 0 would throw
                    // ArithmeticException here.
                    rect.x = rect.x / grdsize * grdsize;
                    rect.y = rect.y / grdsize * grdsize;
                }
                rubberBoxes.addElement(rect);
            }
            repaint();
        }
    }

    /**
     * Drag the rubber rectangle.
     * Replaces the rubber rectangle with the box spanned by the anchor and the mouse.
     * @param rect the anchor
     * @param x, y The coordinates of the mouse
     **/
    void resizeRubberBoxes(Rectangle rect, int x, int y) {
        if (rubberBoxes.isEmpty() == false) {
            rect = getResizeBox(rect, x, y);
            rubberBoxes.removeAllElements();
            rubberBoxes.addElement(rect);
            repaint();
        }
    }

//////////////////////////////////////////////////////////////////////////
//////////////=====ACTUAL MANIPULATION METHODS====////////////////////////
//////////////////////////////////////////////////////////////////////////  

    /**
     * Remove Beans from the canvas.
     * @param vector a generic vector of beans to be removed from the canvas
     **/
    protected void doRemove(Vector vector) {
        for (int index = 0; index < vector.size(); index++)
            doRemove(vector.elementAt(index));
    }

    /**
     * Remove a Bean from the canvas.
     * @param bean a generic component
     **/
    protected void doRemove(Object bean) {
        Component comp;
        Component desiredComp = null;
        int count = getComponentCount();

        // remove the component equal to the input bean
        for (int index = 0; index < count; index++) {
            comp = getComponent(index);
            // Children are compared with the argument, so a Wrapper must be passed, not its
            // contents.
            if (comp.equals(bean)) {
                desiredComp = comp;
                break;
            }
        }
        if (desiredComp != null) {
            remove(desiredComp);
            // This undoes the listeners attached in doInsert.
            desiredComp.removeMouseListener(eventListener);
            desiredComp.removeMouseMotionListener(eventListener);
        }
    }

    /**
     * Draw Beans onto the canvas.
     * @param vector a generic vector of beans to be added into the canvas
     **/
    protected void doInsert(Vector vector) {
        for (int index = 0; index < vector.size(); index++)
            doInsert(vector.elementAt(index));
    }

    /**
     * returns a unique bean name (appending a number) to insure uniqueness
     **/
    protected String getUniqueName(Object bean) {
        Wrapper wrapper;
        String baseString = null;
        BeanInfo beanInfo = null;

        // get the name
        try {
            beanInfo = Introspector.getBeanInfo(bean.getClass());
            BeanDescriptor d = beanInfo.getBeanDescriptor();
            baseString = d.getDisplayName();
        } catch (IntrospectionException ex) {
            // use classname as a worst case substitute
            baseString = BeanFactoryUtil.stripPackage(bean.getClass().getName());
        }
        String uniqueString = baseString;
        Vector names = new Vector();

        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            // Every child is cast to Wrapper, so the canvas must contain nothing else.
            wrapper = (Wrapper) getComponent(i);
            names.addElement(wrapper.getBeanName());
        }
        // numerate the nameDisplay
        int i = 1;
        // The first clash gets suffix 2, giving "Name", "Name<2>", "Name<3>" and so on.
        while (names.contains(uniqueString)) {
            i++;
            uniqueString = baseString + "<" + i + ">";
        }
        return uniqueString;
    }

    /**
     * Draw Beans onto the canvas.
     * @param bean a generic bean 
     **/
    protected void doInsert(Object bean) 
    {
        // get Wrapper
        Wrapper wrapper = null;

        if (Beans.isInstanceOf(bean, Wrapper.class)) {
            wrapper = (Wrapper) Beans.getInstanceOf(bean, Wrapper.class);
        }

        // add to canvas
        if (wrapper != null) {
            // The name is chosen before add, so the new wrapper is not counted against itself.
            wrapper.setBeanName(getUniqueName(wrapper.getContents()));

            // add this Wrapper to the Canvas
            add(wrapper);

            wrapper.doLayout();
            wrapper.addMouseListener(eventListener);
            wrapper.addMouseMotionListener(eventListener);

            Component myComponent = wrapper.getContentsAsComponent();

            if (Beans.isInstanceOf(myComponent, Applet.class)) {
                Applet a = (Applet) Beans.getInstanceOf(myComponent, Applet.class);
            }
            // The contents are disabled so the bean does not react to input while placed on the
            // canvas.
            myComponent.setEnabled(false);
        }
    }

    /**
     * The back reference to the BeanFactory.
     * Contrast with the Canvas's reference to the Frame window.
     **/
    protected BeanFactory getBeanFactory() {
        // The factory is cached only once found. A failed lookup returns null and is retried on
        // the next call.
        if (bf == null) {
            ComponentController cc = ComponentController.lookupComponentController(this);
            if (cc instanceof BeanFactory)
                bf = (BeanFactory) cc;
        }
        return bf;
    }

    /**
     * Debug routine.
     **/
    static void debug(String str) {
        if (debug == true)
            System.err.println("BeanFactoryCanvas:: " + str);
    }

//////////////////////////////////////////////////////////////////////////
//////////////======AWT EVENT HANDLERS===========///////////////////////
//////////////////////////////////////////////////////////////////////////

    /**
     * This class intercepts mouse down/over/drag events for the interior of the canvas.
     **/
    class EventListener implements MouseListener, MouseMotionListener {

        public EventListener() {
            super();
        }

        /**
         * Show the mode of the canvas!
         **/
        public void mouseEntered(MouseEvent event) {
            Object source = event.getSource();
            // Wrappers also report enter and exit, but only the canvas itself changes the status
            // text.
            if (source instanceof BeanFactoryCanvas)
                getBeanFactory().setStatus(getModeAsString());
        }

        /**
         * Mouse moves are ignored.
         **/
        public void mouseMoved(MouseEvent event) {
        }

        /**
         * This method turns off the message put out by the mouseEntered method.
         **/
        public void mouseExited(MouseEvent event) {
            Object source = event.getSource();
            if (source instanceof BeanFactoryCanvas)
                getBeanFactory().unsetStatus();
        }

        /**
         * Handle mouse down events in the canvas.
         **/
        public void mousePressed(MouseEvent event) {
            Component source = (Component) event.getSource();
            int x = event.getX();
            int y = event.getY();

            if (source instanceof BeanFactoryCanvas) {
                BeanSelection modelSelection = (BeanSelection) getBeanFactory().getModelSelection();

                // While a connection line is being drawn, a press on the empty canvas does not
                // start a selection.
                if (connectionLine == null)
                    startSelection(modelSelection, x, y);
            } else if (source instanceof Wrapper) {
                Wrapper wrapper = (Wrapper) source;
                if (wrapper.isSelected() == true) {
                    BeanSelection modelSelection = (BeanSelection) getBeanFactory().getModelSelection();

                    // Shift-press on a selected wrapper starts no move, resize or connection.
                    if (event.isShiftDown() != true) {
                        // Translate the mouse coords into the canvas' coordinate space
                        Point location = source.getLocation();
                        // This assumes the wrapper is a direct child of the canvas, so adding its
                        // location gives canvas coordinates.
                        x = x + location.x;
                        y = y + location.y;
                        manipulateTheSelection(modelSelection, wrapper, x, y);
                    }
                }
            }
        }

        /**
         * Mouse clicks are ignored.
         **/
        public void mouseClicked(MouseEvent event) {
            return;
        }

        /**
         * This method finishes the move, resize, selection or connection
         * in progress when the mouse is released.
         **/
        public void mouseReleased(MouseEvent event) {
            Object source = event.getSource();
            int x = event.getX();
            int y = event.getY();

            if (source instanceof BeanFactoryCanvas) {
            } else {
                Component component = (Component) source;
                x = x + component.getLocation().x;
                y = y + component.getLocation().y;
            }
            // At most one operation is expected to be in progress. The checks run in the order
            // move, resize, selection, connection, and only the first active one is finished.
            if (moveCommand != null) {
                Point p = moveCommand.getStartPoint();
                finishMove(p, x, y);
            } else if (resizeCommand != null) {
                finishResize();
            } else if (selectionCommand != null) {
                // userRect is non-null only while a caller is waiting in
                // waitForSelectionRectangle. The box must be copied before finishSelection,
                // because finishSelection empties rubberBoxes.
                if (userRect != null) {
                    Rectangle rect = (Rectangle) rubberBoxes.firstElement();
                    userRect.setBounds(rect.x, rect.y, rect.width, rect.height);
                }
                finishSelection();
            } else if (connectionLine != null) {
                BeanFactory bf = getBeanFactory();
                int numBeansSelected = ((BeanSelection) bf.getModelSelection()).getNumBeansSelected();

                boolean enoughSelection = true;
                // A bind or event hookup needs both a source and a target selected. Fewer than two
                // beans just cancels the line.
                if (numBeansSelected <= 1) {
                    enoughSelection = false;
                }
                if (enoughSelection && connectionLine.getType() == ConnectionLine.BIND)
                    bf.handleBind();
                else if (enoughSelection && connectionLine.getType() == ConnectionLine.HOOKUP)
                    bf.handleEventHookup();

                // The line is dropped on every release, so a connection never survives the mouse
                // going up.
                connectionLine = null;
            }

            // Wake up a thread waiting for a selection rectangle
            if (source instanceof BeanFactoryCanvas) {
                // Only a release on the canvas itself wakes a thread blocked in
                // waitForSelectionRectangle. That is the only place a selection rubber box can
                // start, because startSelection is only reached from a press on the canvas.
                synchronized (mouseUp) {
                    mouseUp.notify();
                }
            }
        }

        /**
         * This prepares the program for when the user drags a Bean.
         **/
        public void mouseDragged(MouseEvent event) {
            Object source = event.getSource();
            int x = event.getX();
            int y = event.getY();
            if (source instanceof BeanFactoryCanvas) {
                ;
            } else {
                Component component = (Component) source;
                x = x + component.getLocation().x;
                y = y + component.getLocation().y;
            }

            // Which of the possible operations are in progress...       
            if (moveCommand != null) {
                Point p = moveCommand.getStartPoint();
                moveRubberBoxes(p, x, y);
            } else if (resizeCommand != null) {
                Rectangle anchor = resizeCommand.getAnchor();
                resizeRubberBoxes(anchor, x, y);
            } else if (selectionCommand != null) {
                // The selection's anchor is its press point, so its box is dragged the same way as
                // a resize box.
                Rectangle anchor = selectionCommand.getAnchor();
                resizeRubberBoxes(anchor, x, y);
            } else if (connectionLine != null) {
                // getComponentAt returns the canvas itself over empty space, and the instanceof
                // check filters that out.
                Component component = getComponentAt(x, y);
                BeanSelection modelSelection = (BeanSelection) getBeanFactory().getModelSelection();

                if (component != null && component instanceof Wrapper) {
                    Wrapper targetWrapper = (Wrapper) component;
                    // The first selected bean stays the connection source. The second slot always
                    // holds the wrapper currently under the pointer.
                    Object[] currenttargets = new Object[] {modelSelection.firstElement(), targetWrapper};
                    modelSelection.setSelection(currenttargets);
                } else if (modelSelection.getNumBeansSelected() > 1)
                    modelSelection.setSelection(new Object[] {modelSelection.firstElement()});
                drawHookupConnection(x, y);
            }
        }

        //Block the application thread until the user lets go the mouse button

        private Object mouseUp = new Object();
        private Rectangle userRect;

        /**
         * This blocks the calling thread until mouseReleased calls notify. Calling it on the AWT
         * event thread would block the same thread that delivers mouseReleased, so it must be
         * called from another thread.
         */
        protected Rectangle waitForSelectionRectangle() {
            getFrame().setCursor(crosshairCursor);
            // A fresh non-null rectangle is the signal for mouseReleased to copy the final rubber
            // box into it.
            userRect = new Rectangle();

            synchronized (mouseUp) {
                try {
                    // Any exception, including an interrupt, restores the arrow cursor and returns
                    // null instead of a rectangle.
                    mouseUp.wait();
                } catch (Exception e) {
                    getFrame().setCursor(defaultCursor);
                    return null;
                }
            }
            getFrame().setCursor(defaultCursor);
            // The field is cleared so that later ordinary selections do not write into a rectangle
            // that was already returned.
            Rectangle res = userRect;
            userRect = null;
            return res;
        }
    }
}
