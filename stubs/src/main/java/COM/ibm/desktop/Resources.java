// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// its resource bundle COM.ibm.desktop.Resources: "OK" and the framework's own menu labels.
package COM.ibm.desktop;

import java.util.ListResourceBundle;

public class Resources extends ListResourceBundle {
    protected Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {"OK", "OK"},
        {"File", "File"},
        {"New", "New"},
        {"Open", "Open..."},
        {"Save", "Save"},
        {"SaveAs", "Save As..."},
        {"Exit", "Exit"},
        {"Edit", "Edit"},
        {"Undo", "Undo"},
        {"Redo", "Redo"},
        {"Cut", "Cut"},
        {"Copy", "Copy"},
        {"Paste", "Paste"},
        {"Delete", "Delete"},
        {"SelectAll", "Select All"},
        {"View", "View"},
        {"Help", "Help"},
        {"About", "About..."},
    };
}
