/*
 * One step of a task: the operation it runs and its path within the task.
 */
package soltenix.interfaces.model;

public final class Step {
    private final Operation operation;
    private final String operationPath;

    public Step(Operation operation, String operationPath) {
        this.operation = operation;
        this.operationPath = operationPath;
    }

    public Operation getOperation() { return operation; }
    public String getOperationPath() { return operationPath; }
}
