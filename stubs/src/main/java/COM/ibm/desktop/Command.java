// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// an undoable command; the processor calls handleDo, handleUndo and handleRedo (the name and
// kind the constructors take are not used).
package COM.ibm.desktop;

public abstract class Command {
    public Command() {
    }

    public Command(String name) {
    }

    public Command(String name, int kind) {
    }

    protected abstract void handleDo();

    protected abstract void handleUndo();

    protected abstract void handleRedo();

    public boolean handleCanDo() {
        return true;
    }

    void doIt() { handleDo(); }
    void undoIt() { handleUndo(); }
    void redoIt() { handleRedo(); }
}
