/*
 * Writes trace artifacts as files into one directory; without a directory no store is available.
 */
package soltenix.core.trace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The directory may be null, in which case isAvailable is false and both write methods throw
 * IllegalStateException before touching the file system.
 */
public final class TraceArtifactWriter {
    private final Path directory;

    public TraceArtifactWriter(Path directory) {
        this.directory = directory;
    }

    public boolean isAvailable() { return directory != null; }

    public TraceStoredArtifact writeBytes(String id, String fileName, String contentType, byte[] data) throws IOException {
        if (!isAvailable()) throw new IllegalStateException("No trace artifact store is available");
        // Creating the directory on each write means it need not exist beforehand; when it already
        // exists the call changes nothing.
        Files.createDirectories(directory);
        // Files.write with no options creates or truncates, so writing the same fileName twice
        // replaces the earlier artifact; the size recorded is the byte count passed in.
        Path file = Files.write(directory.resolve(fileName), data);
        return new TraceStoredArtifact(id, contentType, file, data.length);
    }

    public TraceStoredArtifact writeText(String id, String fileName, String contentType, String text) throws IOException {
        // Encoding as UTF-8 makes the recorded size a count of bytes, not characters.
        return writeBytes(id, fileName, contentType, text.getBytes(StandardCharsets.UTF_8));
    }
}
