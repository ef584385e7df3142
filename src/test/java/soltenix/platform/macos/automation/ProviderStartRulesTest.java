/*
 * Checks the rules the manager applies before and during a helper start, each without a running
 * helper. Handshake validation compares the helper's service name, protocol name and version, and
 * method list, mapping each mismatch to its own error code. A fake launcher that always fails,
 * driven by a settable nanosecond clock, shows that failed starts count toward the launch limit,
 * that the window slides, and that each attempt's socket directory is removed. Further tests show
 * that a non-macOS os.name is refused before any launch, and that socket directories are placed
 * under the first usable root with owner-only permissions.
 */
package soltenix.platform.macos.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the helper start rests on: handshake, launch limit, platform and socket directory. */
class ProviderStartRulesTest {
    @TempDir
    Path temp;

    @Test
    void handshakeRejectsWrongIdentityProtocolAndMissingMethods() {
        // The health side of the handshake only has to carry the expected service name.
        JSONObject health = new JSONObject().put("service", MacosAutomationProviderManager.EXPECTED_SERVICE);
        JSONObject protocol = new JSONObject().put("name", "soltenix.macos.jsonl").put("version", 1);
        JSONObject complete = new JSONObject().put("protocol", protocol)
                .put("methods", new JSONArray(MacosAutomationProviderManager.REQUIRED_METHODS));
        // The complete pair must pass without throwing; each case below changes one part of it.
        MacosAutomationProviderManager.validateHandshake(health, complete);

        assertEquals("provider_identity_mismatch", assertThrows(MacosAutomationException.class,
                () -> MacosAutomationProviderManager.validateHandshake(new JSONObject().put("service", "other"), complete)).getCode());
        // Copied through its JSON text so the changes below leave the complete handshake intact.
        JSONObject newer = new JSONObject(complete.toString());
        newer.getJSONObject("protocol").put("version", 2);
        assertEquals("protocol_incompatible", assertThrows(MacosAutomationException.class,
                () -> MacosAutomationProviderManager.validateHandshake(health, newer)).getCode());
        JSONObject lacking = new JSONObject(complete.toString());
        // Lacking every required method except these two, the details list the rest, shutdown
        // among them.
        lacking.put("methods", new JSONArray().put("health").put("capabilities"));
        MacosAutomationException missing = assertThrows(MacosAutomationException.class,
                () -> MacosAutomationProviderManager.validateHandshake(health, lacking));
        assertEquals("provider_capability_missing", missing.getCode());
        assertTrue(missing.getDetails().getJSONArray("missingMethods").toList().contains("shutdown"));
    }

    @Test
    void failedLaunchesCountAndTheWindowSlides() {
        AtomicLong clock = new AtomicLong();
        List<Path> sockets = new ArrayList<>();
        MacosAutomationProviderManager manager = new MacosAutomationProviderManager(
                request -> {
                    sockets.add(request.socketPath());
                    throw new IllegalStateException("no helper");
                },
                () -> temp.resolve("Helper.app"),
                MacosAutomationProviderManager.Settings.defaults()
                        .withSocketRoots(() -> List.of(temp))
                        .withNanoClock(clock::get));
        // Attempts at 0, 10 and 20 seconds each fail as launches and count toward the limit.
        for (int launch = 0; launch < 3; launch++) {
            clock.set(Duration.ofSeconds(10L * launch).toNanos());
            assertEquals("provider_launch_failed", assertThrows(MacosAutomationException.class, manager::health).getCode());
        }
        clock.set(Duration.ofSeconds(30).toNanos());
        MacosAutomationException refused = assertThrows(MacosAutomationException.class, manager::health);
        assertEquals("provider_restart_limit", refused.getCode());
        // 30000 ms is the time until the launch at 0 s leaves the 60 s window, measured from the
        // current 30 s.
        assertEquals(30000, refused.getDetails().getLong("retryAfterMs"));
        clock.set(Duration.ofSeconds(70).toNanos());
        // At 70 s the launch at 0 s has left the window, so the launcher is called again and fails
        // as a launch.
        assertEquals("provider_launch_failed", assertThrows(MacosAutomationException.class, manager::health).getCode());
        // Three counted launches plus the one at 70 s; the refused call at 30 s never reached the
        // launcher.
        assertEquals(4, sockets.size());
        // Each failed start removes its socket directory.
        sockets.forEach(socket -> assertFalse(Files.exists(socket.getParent())));
    }

    @Test
    void otherOperatingSystemsAreRefusedBeforeAnyLaunch() {
        String os = System.getProperty("os.name");
        // os.name is JVM-wide, so it is restored in finally to keep other tests on the real
        // platform.
        System.setProperty("os.name", "Linux");
        try {
            // The launcher throws AssertionError, so the test would fail if the platform check let
            // a launch through.
            MacosAutomationProviderManager manager = new MacosAutomationProviderManager(
                    request -> { throw new AssertionError("launched"); },
                    () -> temp, MacosAutomationProviderManager.Settings.defaults());
            assertEquals("unsupported_platform", assertThrows(MacosAutomationException.class, manager::health).getCode());
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void socketDirectoryIsOwnerOnlyUnderTheFirstShortRootAndRemovedOnClose() throws Exception {
        // A 90-character directory name leaves no room for a Unix socket path within the OS limit
        // on path length.
        Path tooLong = Files.createDirectories(temp.resolve("r".repeat(90)));
        MacosAutomationException rejected = assertThrows(MacosAutomationException.class,
                () -> MacosSocketDirectory.create(List.of(tooLong)));
        assertEquals("socket_path_too_long", rejected.getCode());
        assertEquals(tooLong.toString(), rejected.getDetails().getJSONArray("rejectedRoots").getString(0));

        // The too-long root and the nonexistent root are passed over, so the directory is created
        // directly under temp.
        MacosSocketDirectory directory = MacosSocketDirectory.create(List.of(tooLong, temp.resolve("absent"), temp));
        assertEquals(temp, directory.directory().getParent());
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(directory.directory())));
        // A file inside the directory shows that close removes its contents and not only an empty
        // directory.
        Files.createFile(directory.socketPath());
        directory.close();
        assertFalse(Files.exists(directory.directory()));
    }
}
