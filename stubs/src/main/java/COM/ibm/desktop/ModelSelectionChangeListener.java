// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// a listener for selection changes.
package COM.ibm.desktop;

public interface ModelSelectionChangeListener extends java.util.EventListener {
    void handleModelSelectionChange(ModelSelectionChangeEvent event);
}
