/*
 * Sends screenshot-exclusion requests to the automation helper. Each request uses a ten-second
 * timeout and a client that the supplier returns at call time. isSupported reads the helper's
 * capability report. replace sends the complete window list for an owner generation, along with
 * the supervising process's id and start time. verify and clear act on that same owner generation
 * string. Window values are checked at construction, so replace can serialize them without further
 * checks.
 */
package soltenix.platform.macos.automation;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Registers screenshot exclusions through the macOS automation helper. */
public final class MacosCaptureExclusionClient {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * The supplier is called on every request instead of once, so each call uses whatever client
     * it currently returns.
     */
    private final Supplier<MacosAutomationClient> clients;

    public MacosCaptureExclusionClient() { this(() -> MacosAutomationProviderManager.getInstance().getClient()); }

    MacosCaptureExclusionClient(Supplier<MacosAutomationClient> clients) {
        this.clients = Objects.requireNonNull(clients, "clients");
    }

    public boolean isSupported() {
        JSONObject capabilities = clients.get().invoke("capabilities", new JSONObject(), TIMEOUT);
        JSONObject exclusions = capabilities.optJSONObject("captureExclusions");
        // Both flags must be true; a missing captureExclusions object or a missing flag counts as
        // unsupported rather than raising an error.
        return exclusions != null && exclusions.optBoolean("available", false)
                && exclusions.optBoolean("screenshotFiltering", false);
    }

    public void replace(String ownerGeneration, long processId, Instant processStartedAt,
            List<Window> windows) {
        JSONArray entries = new JSONArray();
        for (Window window : windows) {
            // windowId is sent as an unsigned decimal string; the constructor bounds it to
            // 1..4294967295, so the largest allowed id is sent as "4294967295".
            entries.put(new JSONObject().put("id", window.id).put("generation", window.generation)
                    .put("windowId", Long.toUnsignedString(window.windowId)).put("kind", window.kind));
        }
        clients.get().invoke("capture.exclusions.replace", new JSONObject()
                .put("ownerGeneration", ownerGeneration)
                .put("supervisor", new JSONObject().put("processId", processId)
                        .put("processStartedAt", processStartedAt.toString()))
                .put("windows", entries), TIMEOUT);
    }

    public void verify(String ownerGeneration) {
        clients.get().invoke("capture.exclusions.verify",
                new JSONObject().put("ownerGeneration", ownerGeneration), TIMEOUT);
    }

    public void clear(String ownerGeneration) {
        clients.get().invoke("capture.exclusions.clear",
                new JSONObject().put("ownerGeneration", ownerGeneration), TIMEOUT);
    }

    public static final class Window {
        final int id;
        final String generation;
        final long windowId;
        final String kind;

        public Window(int id, String generation, long windowId, String kind) {
            // Ids must be positive, and window ids must also fit in an unsigned 32-bit range
            // (0xffff_ffffL is 4294967295).
            if (id <= 0 || windowId <= 0 || windowId > 0xffff_ffffL) {
                throw new IllegalArgumentException("Window identity is invalid");
            }
            this.id = id;
            this.generation = Objects.requireNonNull(generation, "generation");
            this.windowId = windowId;
            this.kind = Objects.requireNonNull(kind, "kind");
        }
    }
}
