/*
 * Checks how interactive operations report whether the helper is usable. A probe is started
 * asynchronously and awaited with a timeout, then probes run on client suppliers that return a
 * closed client, throw helper errors, or return null, each mapped to an availability with a code
 * and a recommended action. The list of operation types is also checked to contain the element
 * click and to be sorted.
 */
package soltenix.platform.macos.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import soltenix.platform.macos.automation.MacosAutomationClient;
import soltenix.platform.macos.automation.MacosAutomationException;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;
import soltenix.platform.macos.runtime.MacosInteractiveOperations.Availability;

class MacosInteractiveOperationsTest {
    @AfterAll
    static void close() {
        MacosAutomationProviderManager.getInstance().close();
    }

    @Test
    void probeIsReadyWhileTheHelperRunsAndNotConnectedOnceItsClientCloses() {
        // Up to 30 seconds allows the shared manager to launch the helper before the probe
        // answers.
        Availability availability = MacosInteractiveOperations.awaitProbe(
                MacosInteractiveOperations.startProbe(), Duration.ofSeconds(30));
        assertTrue(availability.isReady());
        assertTrue(MacosInteractiveOperations.operationTypes().contains("mac.element.click"));
        List<String> types = new ArrayList<>(MacosInteractiveOperations.operationTypes());
        // Comparing with a sorted copy shows the list is already in order.
        assertEquals(types.stream().sorted().collect(Collectors.toList()), types);

        // This is the live client of the shared manager, so closing it also affects that instance
        // until the after-all hook closes the manager.
        MacosAutomationClient client = MacosAutomationProviderManager.getInstance().getClient();
        client.close();
        // The supplier hands back the closed client, so the probe reports not connected rather
        // than starting another helper.
        assertEquals("provider_not_connected", MacosInteractiveOperations.probe(() -> client).getCode());
    }

    @Test
    void helperErrorsBecomeUnavailableWithCodeAndAction() {
        // A helper error keeps its own code, and the recommendedAction entry in its details
        // becomes the recommended action.
        Availability mismatch = MacosInteractiveOperations.probe(() -> {
            throw new MacosAutomationException("provider_version_mismatch", "old helper",
                    new JSONObject().put("recommendedAction", "Update the helper."));
        });
        assertFalse(mismatch.isReady());
        assertEquals("provider_version_mismatch", mismatch.getCode());
        assertEquals("Update the helper.", mismatch.getRecommendedAction());

        Availability noAction = MacosInteractiveOperations.probe(() -> {
            // With no code and no details, the probe falls back to provider_unavailable with a
            // non-blank default action.
            throw new MacosAutomationException(null, "no code");
        });
        assertEquals("provider_unavailable", noAction.getCode());
        assertFalse(noAction.getRecommendedAction().isBlank());

        // A supplier returning null is reported as unavailable too, not as an exception.
        assertEquals("provider_unavailable", MacosInteractiveOperations.probe(() -> null).getCode());
    }

    @Test
    void unfinishedProbeTimesOut() {
        // The future never completes and the wait is zero, so the result is the start timeout
        // code.
        Availability timedOut = MacosInteractiveOperations.awaitProbe(new CompletableFuture<>(), Duration.ZERO);
        assertEquals("provider_start_timeout", timedOut.getCode());
    }
}
