package COM.ibm.tools.beanfactory;

import COM.ibm.desktop.ComponentController;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/**
 * The container around each bean on the canvas. The bean sits inside a border as wide as a handle;
 * a selected wrapper draws its handles (resize handles in layout mode, hookup handles in connect
 * mode) in that border. A bean that is not a Component is shown by a BeanLabel with its name.
 * Hovering a selected wrapper sets the frame's cursor to the handle's cursor (the canvas decides
 * by that cursor whether a press moves or resizes); a press on an unselected wrapper selects it
 * (shift adds it to the selection).
 */
public class Wrapper extends Panel implements Serializable {
    static final int BORDER = HandlePainter.handleSize;

    private Object bean;
    private Component child;
    private String beanName;
    private int mode;
    private HandlePainter painter = new HandlePainter(HandlePainter.RESIZE, true);
    private transient boolean selected;

    public Wrapper(Object bean) {
        this.bean = bean;
        setLayout(null);
        if (bean instanceof Component)
            child = (Component) bean;
        else
            child = new BeanLabel(BeanFactoryUtil.stripPackage(bean.getClass().getName()));
        add(child);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public Object getContents() {
        return bean;
    }

    /** The bean itself if it is a Component, else its label. */
    public Component getContentsAsComponent() {
        return child;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String name) {
        beanName = name;
        if (child instanceof BeanLabel)
            ((BeanLabel) child).setText(name);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        if (selected != b) {
            selected = b;
            repaint();
        }
    }

    public int getMode() {
        return mode;
    }

    /** 0 layout, 1 connect, 2 run: the handles fit the mode and the bean works only when running. */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == BeanFactoryView.HOOKUP_MODE)
            painter.setType(isBindable() ? HandlePainter.ALL_HOOKUPS : HandlePainter.EVENT_HOOKUPS);
        else
            painter.setType(HandlePainter.RESIZE);
        child.setEnabled(mode == BeanFactoryView.PREVIEW_MODE);
        repaint();
    }

    public boolean isBindable() {
        return BeanFactoryUtil.isBindable(bean);
    }

    public int getHandleForLocation(int x, int y) {
        return painter.getHandleForLocation(x, y);
    }

    /** Centre in the canvas's coordinates. */
    public Point getCenter() {
        Rectangle r = getBounds();
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    public Dimension getPreferredSize() {
        Dimension d = child.getPreferredSize();
        int w = d.width, h = d.height;
        if (!(bean instanceof Component)) {
            w = Math.max(w, 100);
            h = Math.max(h, 24);
        }
        return new Dimension(w + 2 * BORDER, h + 2 * BORDER);
    }

    /** The bean fills the new size at once, not only at the next layout. */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        doLayout();
    }

    public void doLayout() {
        if (child.getParent() == this) {
            Dimension d = getSize();
            child.setBounds(BORDER, BORDER, Math.max(1, d.width - 2 * BORDER), Math.max(1, d.height - 2 * BORDER));
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (selected && mode != BeanFactoryView.PREVIEW_MODE) {
            Dimension d = getSize();
            painter.paint(g, new Rectangle(0, 0, d.width, d.height), Color.black);
        }
    }

    private Frame getFrame() {
        Component c = this;
        while (c != null && !(c instanceof Frame))
            c = c.getParent();
        return (Frame) c;
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_MOVED) {
            Frame f = getFrame();
            if (f != null) {
                if (selected && mode != BeanFactoryView.PREVIEW_MODE)
                    f.setCursor(painter.getCursorForLocation(e.getX(), e.getY()));
                else
                    f.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
        super.processMouseMotionEvent(e);
    }

    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && !selected && mode != BeanFactoryView.PREVIEW_MODE) {
            ComponentController cc = ComponentController.lookupComponentController(this);
            if (cc != null && cc.getModelSelection() instanceof BeanSelection) {
                BeanSelection selection = (BeanSelection) cc.getModelSelection();
                if (e.isShiftDown())
                    selection.selectBean(this);
                else
                    selection.setSelection(new Object[] {this});
            }
        } else if (e.getID() == MouseEvent.MOUSE_EXITED
                   && (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) {
            Frame f = getFrame();
            if (f != null)
                f.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        super.processMouseEvent(e);
    }

    public String toString() {
        return "Wrapper[" + beanName + "," + bean.getClass().getName() + "]";
    }
}
