/*
 * The host's view of one finished step, handed to each trace evidence adapter.
 */
package soltenix.core.trace;

import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.Task;

import java.util.Map;

/**
 * Every value is set once in the constructor and returned unchanged; the maps are kept by
 * reference without copying, so later changes the caller makes show through the getters.
 */
public final class TraceCaptureContext {
    /**
     * May wrap no directory, in which case its isAvailable is false and adapters cannot store
     * artifacts through it.
     */
    private final TraceArtifactWriter artifactWriter;
    private final Step step;
    private final Task task;
    private final Map<String, Object> resultData;
    /**
     * Values for ${name} placeholders in the step's operation parameters, passed on to
     * Operation.resolveParametersDeep.
     */
    private final Map<String, Object> variables;
    private final long globalSequence;
    private final String capturePhase;

    public TraceCaptureContext(TraceArtifactWriter artifactWriter, Step step, Task task, Map<String, Object> resultData,
            Map<String, Object> variables, long globalSequence, String capturePhase) {
        this.artifactWriter = artifactWriter;
        this.step = step;
        this.task = task;
        this.resultData = resultData;
        this.variables = variables;
        this.globalSequence = globalSequence;
        this.capturePhase = capturePhase;
    }

    public TraceArtifactWriter getArtifactWriter() { return artifactWriter; }
    public Step getStep() { return step; }
    public Task getTask() { return task; }
    public Map<String, Object> getResultData() { return resultData; }
    public Map<String, Object> getVariables() { return variables; }
    /**
     * In the example host this is 1 and the phase is "after_step".
     */
    public long getGlobalSequence() { return globalSequence; }
    public String getCapturePhase() { return capturePhase; }
}
