/*
 * An artifact that a TraceArtifactWriter has stored as a file.
 */
package soltenix.core.trace;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The constructor is package-private, so only code in soltenix.core.trace, such as
 * TraceArtifactWriter, creates instances.
 */
public final class TraceStoredArtifact {
    private final String id;
    private final String contentType;
    private final Path path;
    private final long size;

    TraceStoredArtifact(String id, String contentType, Path path, long size) {
        this.id = id;
        this.contentType = contentType;
        this.path = path;
        this.size = size;
    }

    /**
     * Builds a new map with the keys in a fixed order; type and phase come from the caller,
     * storage is always "file", and the path is stored as a string.
     */
    public Map<String, Object> toMetadata(String type, String phase) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("id", id);
        metadata.put("type", type);
        metadata.put("phase", phase);
        metadata.put("storage", "file");
        metadata.put("contentType", contentType);
        metadata.put("path", path.toString());
        metadata.put("size", size);
        return metadata;
    }
}
