/*
 * Declares a single-method hook for starting the helper that may throw any exception, with an
 * immutable request naming the helper binary, its socket path and the parent process identity.
 */
package soltenix.platform.macos.automation;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** Starts the macOS automation helper. */
@FunctionalInterface
public interface MacosHelperLauncher {
    void launch(LaunchRequest request) throws Exception;

    final class LaunchRequest {
        private final Path helperPath;
        private final Path socketPath;
        private final long parentPid;
        private final Instant parentStartedAt;

        public LaunchRequest(Path helperPath, Path socketPath, long parentPid, Instant parentStartedAt) {
            this.helperPath = Objects.requireNonNull(helperPath, "helperPath");
            this.socketPath = Objects.requireNonNull(socketPath, "socketPath");
            this.parentPid = parentPid;
            this.parentStartedAt = parentStartedAt;
        }

        public Path helperPath() { return helperPath; }
        public Path socketPath() { return socketPath; }
        public long parentPid() { return parentPid; }
        /**
         * parentStartedAt is the only field allowed to be null, so it is returned as an Optional;
         * the two paths are rejected as null in the constructor.
         */
        public Optional<Instant> parentStartedAt() { return Optional.ofNullable(parentStartedAt); }
    }
}
