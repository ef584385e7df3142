/*
 * Drives the process-wide provider manager through a helper's whole life: the first health call
 * yields a running helper's pid, a killed helper is replaced on the next call, an explicit restart
 * swaps in another process, and one more restart inside the launch window is refused. A second
 * test builds its own manager with the child-process launcher and default settings to check that
 * closing it ends the helper and clears the client. The waits on process exit keep each check from
 * racing the teardown of the previous helper.
 */
package soltenix.platform.macos.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Runs the shared manager against the helper stand-in. */
class HelperLifecycleTest {
    /**
     * Fetched once for the whole class; the after-all hook closes it so the helper does not
     * outlive these tests.
     */
    private static final MacosAutomationProviderManager MANAGER = MacosAutomationProviderManager.getInstance();

    @AfterAll
    static void close() {
        MANAGER.close();
    }

    @Test
    void startsRecoversRestartsAndStopsAtTheLaunchLimit() throws Exception {
        long first = MANAGER.health().getLong("pid");
        ProcessHandle helper = ProcessHandle.of(first).orElseThrow();

        helper.destroyForcibly();
        // Waiting for the exit makes the next health call find a dead helper and launch a
        // replacement rather than reuse the old one.
        helper.onExit().get();
        long second = MANAGER.health().getLong("pid");
        assertNotEquals(first, second);

        // The explicit restart is the third launch and must stop the second process, as checked
        // just below.
        MANAGER.restartExplorationHelper();
        long third = MANAGER.health().getLong("pid");
        assertNotEquals(second, third);
        assertFalse(ProcessHandle.of(second).map(ProcessHandle::isAlive).orElse(false));

        // A fourth launch inside the 60 s window is refused; the restart only logs it.
        MANAGER.restartExplorationHelper();
        MacosAutomationException refused = assertThrows(MacosAutomationException.class, MANAGER::health);
        assertEquals("provider_restart_limit", refused.getCode());
        assertTrue(refused.getDetails().getLong("retryAfterMs") > 0);
        // The refused launch leaves the third helper to wind down, so its exit is awaited, capped
        // at five seconds, before checking that no client remains.
        ProcessHandle.of(third).ifPresent(process -> process.onExit().orTimeout(5, java.util.concurrent.TimeUnit.SECONDS).join());
        assertEquals(null, MANAGER.currentClient());
    }

    @Test
    void closeSendsShutdownAndTheHelperExits() throws Exception {
        MacosAutomationProviderManager manager = new MacosAutomationProviderManager(new ChildProcessHelperLauncher(),
                MacosAutomationProviderManager::resolveHelperPath, MacosAutomationProviderManager.Settings.defaults());
        // This manager is separate from the shared one, so closing it leaves the shared instance
        // alone.
        long pid = manager.health().getLong("pid");
        ProcessHandle helper = ProcessHandle.of(pid).orElseThrow();
        manager.close();
        helper.onExit().get(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(null, manager.currentClient());
    }
}
