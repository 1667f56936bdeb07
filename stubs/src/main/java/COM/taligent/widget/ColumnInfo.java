// Stand-in for the outside widget library's column description (package COM.taligent.widget),
// which is not available: width, text colour and sorter of a MultiColumnListbox column.
package COM.taligent.widget;

import java.awt.Color;
import java.util.Comparator;

public class ColumnInfo {
    int width = 100;
    Color foreground;
    Comparator sorter;

    ColumnInfo() {
    }

    public void setWidth(int width) { this.width = width; }
    public int getWidth() { return width; }
    public void setForeground(Color c) { foreground = c; }
    public Color getForeground() { return foreground; }
    public void setSorter(Comparator sorter) { this.sorter = sorter; }
    public Comparator getSorter() { return sorter; }
}
