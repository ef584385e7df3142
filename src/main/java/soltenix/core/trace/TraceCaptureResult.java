/*
 * What an adapter captured for one step: metadata, warnings and artifact descriptions.
 */
package soltenix.core.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable accumulator that starts empty through empty(); the getters hand out the live
 * collections, not copies, so a caller that changes them changes this result.
 */
public final class TraceCaptureResult {
    /**
     * Insertion order is kept; putting an existing key replaces its value but keeps the key's
     * first position.
     */
    private final Map<String, Object> metadata = new LinkedHashMap<>();
    private final List<String> warnings = new ArrayList<>();
    private final List<Map<String, Object>> artifacts = new ArrayList<>();

    private TraceCaptureResult() {}

    public static TraceCaptureResult empty() { return new TraceCaptureResult(); }

    /**
     * Returns this so several metadata entries can be put in one chained expression.
     */
    public TraceCaptureResult putMetadata(String key, Object value) {
        metadata.put(key, value);
        return this;
    }

    public void addWarning(String warning) { warnings.add(warning); }

    public void addArtifact(Map<String, Object> artifact) { artifacts.add(artifact); }

    public Map<String, Object> getMetadata() { return metadata; }
    public List<String> getWarnings() { return warnings; }
    public List<Map<String, Object>> getArtifacts() { return artifacts; }
}
