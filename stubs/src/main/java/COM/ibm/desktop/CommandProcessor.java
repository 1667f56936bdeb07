// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// keeps the done commands for undo and the undone ones for redo.
package COM.ibm.desktop;

import java.util.Stack;

public class CommandProcessor implements ICommandProcessor {
    private Stack undoStack = new Stack();
    private Stack redoStack = new Stack();

    /** Does the command if it can be done and remembers it for undo; a new command clears redo. */
    public synchronized void addAndDo(Command command) {
        if (command == null || !command.handleCanDo())
            return;
        command.doIt();
        undoStack.push(command);
        redoStack.removeAllElements();
    }

    public synchronized void undo() {
        if (undoStack.isEmpty())
            return;
        Command command = (Command) undoStack.pop();
        command.undoIt();
        redoStack.push(command);
    }

    public synchronized void redo() {
        if (redoStack.isEmpty())
            return;
        Command command = (Command) redoStack.pop();
        command.redoIt();
        undoStack.push(command);
    }

    public synchronized void reset() {
        undoStack.removeAllElements();
        redoStack.removeAllElements();
    }
}
