// Stand-in for the outside widget library's multi-column list (package COM.taligent.widget), which
// is not available: a panel of titled columns and rows; a cell is a String (shown as a label) or a
// live Component that stays usable. Clicking a title sorts the rows with that column's sorter.
package COM.taligent.widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class MultiColumnListbox extends Panel {
    private Vector columns = new Vector();
    private Vector headers = new Vector();
    private Vector rows = new Vector();
    private int rowHeight = 20;
    private int top;
    private boolean hSeparators, vSeparators, hScrollbarVisible = true;
    private Color selectionForeground = Color.blue;
    private Scrollbar vbar = new Scrollbar(Scrollbar.VERTICAL);

    public MultiColumnListbox() {
        setLayout(null);
        vbar.addAdjustmentListener(e -> {
            top = e.getValue();
            layoutRows();
        });
        add(vbar);
    }

    public void addColumns(String[] titles) {
        for (int i = 0; i < titles.length; i++) {
            final int col = columns.size();
            columns.addElement(new ColumnInfo());
            Label header = new Label(titles[i]);
            header.setBackground(Color.lightGray);
            header.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    sortBy(col);
                }
            });
            headers.addElement(header);
            add(header);
        }
        invalidate();
    }

    public ColumnInfo getColumnInfo(int i) {
        return (ColumnInfo) columns.elementAt(i);
    }

    public void setHorizontalSeparatorVisible(boolean b) { hSeparators = b; }
    public void setVerticalSeparatorVisible(boolean b) { vSeparators = b; }
    public void setHorizontalScrollbarVisible(boolean b) { hScrollbarVisible = b; }
    public void setSelectionForeground(Color c) { selectionForeground = c; }

    public void setRowHeight(int h) {
        rowHeight = h;
        invalidate();
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public void addRow(Object[] cells) {
        synchronized (getTreeLock()) {
            addRowLocked(cells);
        }
        layoutRows();
    }

    private void addRowLocked(Object[] cells) {
        Component[] r = new Component[cells.length];
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof Component) {
                r[i] = (Component) cells[i];
            } else {
                Label l = new Label(cells[i] == null ? "" : cells[i].toString());
                if (i < columns.size() && getColumnInfo(i).getForeground() != null)
                    l.setForeground(getColumnInfo(i).getForeground());
                r[i] = l;
            }
            add(r[i]);
        }
        rows.addElement(r);
    }

    public void removeAllRows() {
        synchronized (getTreeLock()) {
            for (int i = 0; i < rows.size(); i++) {
                Component[] r = (Component[]) rows.elementAt(i);
                for (int j = 0; j < r.length; j++)
                    remove(r[j]);
            }
            rows.removeAllElements();
            top = 0;
        }
        layoutRows();
    }

    void sortBy(int col) {
        final ColumnInfo info = getColumnInfo(col);
        if (info.getSorter() == null)
            return;
        synchronized (getTreeLock()) {
            rows.sort((a, b) -> info.getSorter().compare(text(((Component[]) a)[col]), text(((Component[]) b)[col])));
        }
        layoutRows();
    }

    private static String text(Component c) {
        return c instanceof Label ? ((Label) c).getText() : String.valueOf(c);
    }

    private void layoutRows() {
        synchronized (getTreeLock()) {
            doLayout();
        }
        repaint();
    }

    public void doLayout() {
        Dimension d = getSize();
        int visibleRows = Math.max(0, d.height / Math.max(1, rowHeight) - 1);
        boolean needBar = rows.size() > visibleRows;
        int barWidth = needBar ? 16 : 0;
        vbar.setVisible(needBar);
        if (needBar) {
            vbar.setBounds(d.width - barWidth, rowHeight, barWidth, Math.max(0, d.height - rowHeight));
            vbar.setValues(Math.min(top, rows.size() - visibleRows), visibleRows, 0, rows.size());
            top = vbar.getValue();
        } else {
            top = 0;
        }
        int[] xs = new int[columns.size() + 1];
        for (int i = 0; i < columns.size(); i++)
            xs[i + 1] = xs[i] + getColumnInfo(i).getWidth();
        if (columns.size() > 0 && (!hScrollbarVisible || xs[columns.size()] < d.width - barWidth))
            xs[columns.size()] = Math.max(xs[columns.size() - 1] + 10, d.width - barWidth);
        for (int i = 0; i < headers.size(); i++)
            ((Component) headers.elementAt(i)).setBounds(xs[i], 0, xs[i + 1] - xs[i] - 1, rowHeight - 1);
        for (int r = 0; r < rows.size(); r++) {
            Component[] row = (Component[]) rows.elementAt(r);
            int y = (r - top + 1) * rowHeight;
            boolean shown = r >= top && r < top + Math.max(visibleRows, 1);
            for (int c = 0; c < row.length && c < columns.size(); c++) {
                row[c].setBounds(xs[c] + 1, y + 1, xs[c + 1] - xs[c] - 2, rowHeight - 2);
                row[c].setVisible(shown);
            }
        }
    }

    public Dimension getPreferredSize() {
        int w = 0;
        for (int i = 0; i < columns.size(); i++)
            w += getColumnInfo(i).getWidth();
        return new Dimension(w, (rows.size() + 1) * rowHeight);
    }

    public Dimension getMinimumSize() {
        return new Dimension(50, 2 * rowHeight);
    }

    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(Color.gray);
        Dimension d = getSize();
        int x = 0;
        if (vSeparators)
            for (int i = 0; i < columns.size() - 1; i++) {
                x += getColumnInfo(i).getWidth();
                g.drawLine(x - 1, 0, x - 1, d.height);
            }
        if (hSeparators)
            for (int r = 1; r <= rows.size() - top; r++)
                g.drawLine(0, r * rowHeight, d.width, r * rowHeight);
    }
}
