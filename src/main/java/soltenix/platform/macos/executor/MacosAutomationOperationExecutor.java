/*
 * Executor of one "mac." operation type; turns a step's parameters into the helper's JSON request.
 */
package soltenix.platform.macos.executor;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class MacosAutomationOperationExecutor {
    private final String operationType;

    public MacosAutomationOperationExecutor(String operationType) {
        this.operationType = Objects.requireNonNull(operationType, "operationType");
    }

    /** Nested maps and lists become JSON objects and arrays. */
    public JSONObject wireParameters(Map<String, Object> parameters) {
        return new JSONObject(parameters);
    }
}
