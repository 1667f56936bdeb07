// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the owner of a model selection, told when the selection changes.
package COM.ibm.desktop;

public interface ModelSelectionOwner {
    void notifyOfModelSelectionChange(ModelSelectionChangeEvent event);
}
