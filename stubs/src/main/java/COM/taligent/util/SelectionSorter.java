// Stand-in for the outside widget library's sorter (package COM.taligent.util), which is not
// available: sorts strings (by their text, other objects by toString) in ascending order.
package COM.taligent.util;

import java.util.Comparator;

public class SelectionSorter implements Comparator {
    public SelectionSorter() {
    }

    public int compare(Object a, Object b) {
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
