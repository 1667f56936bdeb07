// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the undo/redo processor interface.
package COM.ibm.desktop;

public interface ICommandProcessor {
    void addAndDo(Command command);
    void undo();
    void redo();
    void reset();
}
