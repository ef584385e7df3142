/*
 * A task of the operation model, as far as this module reads it: its id.
 */
package soltenix.interfaces.model;

public final class Task {
    private final String taskId;

    public Task(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() { return taskId; }
}
