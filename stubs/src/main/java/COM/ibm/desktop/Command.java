// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// an undoable command; the processor calls handleDo, handleUndo and handleRedo.
package COM.ibm.desktop;

public abstract class Command {
    private String name;
    private int kind;

    public Command() {
        this("", 0);
    }

    public Command(String name) {
        this(name, 0);
    }

    public Command(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public int getKind() {
        return kind;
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
