/*
 * Chooses the first candidate root that exists and leaves room for the socket path, then creates a
 * randomly named subdirectory there that holds the socket. create checks each root against the
 * byte limit using a probe path as long as a real one. createUnder then retries name collisions up
 * to eight times and applies owner-only permissions where the file system supports POSIX
 * attributes. close removes the socket file before the directory and logs failures instead of
 * throwing them. defaultRoots supplies java.io.tmpdir followed by /tmp.
 */
package soltenix.platform.macos.automation;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Owns a private, owner-only directory under a temporary root that holds the
 * helper socket.
 *
 * <p>Roots are skipped when the socket path below them would exceed
 * {@value #MAX_SOCKET_PATH_BYTES} bytes.</p>
 */
final class MacosSocketDirectory implements AutoCloseable {
    /**
     * Compared with the UTF-8 byte length of the full socket path, not its character count.
     */
    static final int MAX_SOCKET_PATH_BYTES = 102;
    static final String SOCKET_FILE_NAME = "h.sock";

    private static final String DIRECTORY_PREFIX = "soltenix-mac-";
    /**
     * 32 symbols over 10 positions give 32^10 = 2^50, about 1.1 quadrillion possible names.
     */
    private static final char[] NAME_ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789"
            .toCharArray();
    private static final int NAME_LENGTH = 10;
    private static final Set<PosixFilePermission> OWNER_ONLY = EnumSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path directory;
    private final Path socketPath;
    private final boolean posixPermissionsApplied;

    private MacosSocketDirectory(Path directory, boolean posixPermissionsApplied) {
        this.directory = directory;
        this.socketPath = directory.resolve(SOCKET_FILE_NAME);
        this.posixPermissionsApplied = posixPermissionsApplied;
    }

    static MacosSocketDirectory create(List<Path> roots) {
        List<String> rejected = new ArrayList<>();
        for (Path root : roots) {
            if (root == null) {
                continue;
            }
            Path absoluteRoot = root.toAbsolutePath().normalize();
            // The probe uses ten 'x' characters, the same byte length as any real name drawn from
            // the ASCII alphabet. Example: /tmp gives /tmp/soltenix-mac-xxxxxxxxxx/h.sock, which is
            // 35 bytes.
            Path probe = absoluteRoot
                    .resolve(DIRECTORY_PREFIX + "x".repeat(NAME_LENGTH))
                    .resolve(SOCKET_FILE_NAME);
            // A root that is too long or not an existing directory is recorded in rejected for the
            // error details; null roots are skipped without being recorded.
            if (utf8Length(probe) <= MAX_SOCKET_PATH_BYTES
                    && Files.isDirectory(absoluteRoot)) {
                return createUnder(absoluteRoot);
            }
            rejected.add(absoluteRoot.toString());
        }
        // Also reached when roots is empty, with an empty rejectedRoots list.
        throw new MacosAutomationException("socket_path_too_long",
                "No temporary directory is short enough for the macOS automation helper socket",
                new JSONObject()
                        .put("maximumSocketPathBytes", MAX_SOCKET_PATH_BYTES)
                        .put("rejectedRoots", rejected));
    }

    static List<Path> defaultRoots() {
        List<Path> roots = new ArrayList<>();
        String tmp = System.getProperty("java.io.tmpdir");
        if (tmp != null && !tmp.isBlank()) {
            roots.add(Paths.get(tmp));
        }
        // /tmp is added last in every case, as the fallback after tmpdir.
        roots.add(Paths.get("/tmp"));
        return roots;
    }

    private static MacosSocketDirectory createUnder(Path root) {
        // POSIX support is decided once from the root and kept in the instance, so
        // posixPermissionsApplied reports whether the owner-only mode was set.
        boolean posix = Files.getFileAttributeView(root, PosixFileAttributeView.class)
                != null;
        for (int attempt = 0; attempt < 8; attempt++) {
            Path candidate = root.resolve(DIRECTORY_PREFIX + randomName());
            try {
                if (posix) {
                    Files.createDirectory(candidate,
                            PosixFilePermissions.asFileAttribute(OWNER_ONLY));
                    // The mode is read back without following links, and it is set explicitly only
                    // when it differs from owner read, write and execute.
                    Set<PosixFilePermission> actual = Files.getPosixFilePermissions(
                            candidate, LinkOption.NOFOLLOW_LINKS);
                    if (!OWNER_ONLY.equals(actual)) {
                        // Enforce the owner-only mode if creation did not apply it exactly.
                        Files.setPosixFilePermissions(candidate, OWNER_ONLY);
                    }
                } else {
                    Files.createDirectory(candidate);
                }
                return new MacosSocketDirectory(candidate, posix);
            } catch (FileAlreadyExistsException collision) {
                Log.warn("MacosSocketDirectory", "Failure: %s",
                        FailureDiagnostics.describe(collision));
            } catch (IOException | UnsupportedOperationException failure) {
                throw new MacosAutomationException("provider_launch_failed",
                        "Unable to create the macOS automation helper socket directory",
                        failure);
            }
        }
        throw new MacosAutomationException("provider_launch_failed",
                "Unable to create a unique macOS automation helper socket directory");
    }

    Path directory() { return directory; }

    Path socketPath() { return socketPath; }

    boolean posixPermissionsApplied() { return posixPermissionsApplied; }

    @Override
    public void close() {
        // The socket must go first, because deleting a directory that still has entries fails.
        try {
            Files.deleteIfExists(socketPath);
        } catch (Exception failure) {
            // Cleanup failures are only logged.
            Log.debug("MacosSocketDirectory", "Failure: %s",
                    FailureDiagnostics.describe(failure));
        }
        try {
            Files.deleteIfExists(directory);
        } catch (Exception failure) {
            Log.debug("MacosSocketDirectory", "Failure: %s",
                    FailureDiagnostics.describe(failure));
        }
    }

    /**
     * Counts UTF-8 bytes, so a non-ASCII character in a root takes up more than one byte of the
     * limit.
     */
    static int utf8Length(Path path) {
        return path.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    private static String randomName() {
        char[] result = new char[NAME_LENGTH];
        for (int index = 0; index < result.length; index++) {
            result[index] = NAME_ALPHABET[RANDOM.nextInt(NAME_ALPHABET.length)];
        }
        return new String(result);
    }
}
