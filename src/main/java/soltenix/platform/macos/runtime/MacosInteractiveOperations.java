/*
 * Publishes the fixed set of "mac." interactive operation types and checks whether the macOS
 * automation helper can be reached. startProbe runs one probe per JVM on a daemon thread and
 * caches its future under PROBE_LOCK. awaitProbe bounds the wait and turns a timeout, an
 * interruption or a failure into an unavailable Availability. probe asks a supplier for a client
 * and reports ready only when that client is open. Every error path ends in an Availability
 * carrying a code and a recommended action, never in a thrown exception.
 */
package soltenix.platform.macos.runtime;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.platform.macos.automation.MacosAutomationClient;
import soltenix.platform.macos.automation.MacosAutomationException;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/** Interactive macOS operation types and the availability probe of the macOS automation helper. */
public final class MacosInteractiveOperations {
    /**
     * Bare action names; TYPES is derived from them, so a new action only needs adding here.
     */
    private static final Set<String> ACTIONS = Set.of("app.close", "app.launch", "element.click",
            "element.get", "element.input", "element.wait", "keyboard.sendKeys", "screenshot.capture",
            "window.activate", "window.wait");
    /**
     * Each action is prefixed with "mac." (for example "app.close" becomes "mac.app.close"), and
     * the result is an unmodifiable set in sorted order.
     */
    private static final Set<String> TYPES = operationTypes(ACTIONS);
    private static final String DEFAULT_ACTION = "Install or restart the matching SolteNix macOS automation helper.";
    /**
     * Guards startedProbe. startedProbe stays null until the first startProbe call and then holds
     * that one future for the rest of the JVM's life.
     */
    private static final Object PROBE_LOCK = new Object();
    private static CompletableFuture<Availability> startedProbe;

    private MacosInteractiveOperations() {}

    public static Set<String> operationTypes() { return TYPES; }

    /**
     * Starts the independent macOS helper probe once per JVM. The returned future
     * never fails; daemon threads keep shutdown independent from provider work.
     */
    public static CompletableFuture<Availability> startProbe() {
        return startProbe(MacosInteractiveOperations::probe);
    }

    /**
     * Only the first caller's supplier is ever run; later calls get the cached future and their
     * supplier is ignored.
     */
    static CompletableFuture<Availability> startProbe(Supplier<Availability> probe) {
        synchronized (PROBE_LOCK) {
            if (startedProbe == null) {
                CompletableFuture<Availability> future = new CompletableFuture<>();
                Thread thread = new Thread(() -> {
                    try {
                        future.complete(probe.get());
                    } catch (Throwable error) {
                        // Catching Throwable guarantees the future always completes normally, so
                        // waiters see an unavailable result instead of an exceptional future.
                        Log.warn("MacosInteractiveOperations", "Failure: %s", FailureDiagnostics.describe(error));
                        future.complete(Availability.unavailable("provider_unavailable", DEFAULT_ACTION));
                    }
                }, "macos-helper-probe");
                // A daemon thread keeps a hung helper from blocking JVM exit.
                thread.setDaemon(true);
                // The future is published while the lock is still held, so a concurrent caller
                // waits and then gets this same future rather than starting a second probe.
                startedProbe = future;
                thread.start();
            }
            return startedProbe;
        }
    }

    /** Converts a still-running or failed probe to an unavailable result. */
    public static Availability awaitProbe(CompletableFuture<Availability> probe, Duration timeout) {
        try {
            // Zero or negative timeouts are clamped to a 1 ms wait, so Duration.ZERO still polls
            // once.
            return probe.get(Math.max(1L, timeout.toMillis()), TimeUnit.MILLISECONDS);
        } catch (TimeoutException error) {
            // A timeout gets its own code and suggests Retry; the probe thread keeps running, so a
            // later awaitProbe on the same future can still see ready.
            Log.warn("MacosInteractiveOperations", "Failure: %s", FailureDiagnostics.describe(error));
            return Availability.unavailable("provider_start_timeout",
                    "Use Retry in SolteNix after the macOS automation helper has finished starting.");
        } catch (InterruptedException error) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return Availability.unavailable("provider_unavailable", DEFAULT_ACTION);
        } catch (Exception error) {
            // Covers ExecutionException and cancellation, although the started probe itself never
            // completes exceptionally.
            Log.warn("MacosInteractiveOperations", "Failure: %s", FailureDiagnostics.describe(error));
            return Availability.unavailable("provider_unavailable", DEFAULT_ACTION);
        }
    }

    public static Availability probe() {
        // getInstance() runs when this method is called; getClient runs only when probe(Supplier)
        // calls the supplier.
        return probe(MacosAutomationProviderManager.getInstance()::getClient);
    }

    public static Availability probe(Supplier<MacosAutomationClient> clientSupplier) {
        Objects.requireNonNull(clientSupplier, "clientSupplier");
        try {
            // A null client becomes a NullPointerException, which the RuntimeException branch
            // reports as provider_unavailable.
            MacosAutomationClient client = Objects.requireNonNull(clientSupplier.get(), "macOS helper client");
            if (!client.isOpen()) {
                return Availability.unavailable("provider_not_connected",
                        "Restart the matching SolteNix macOS automation helper.");
            }
            return Availability.ready();
        } catch (MacosAutomationException error) {
            // The helper's code and its details' recommendedAction are passed on; a null code
            // falls back to provider_unavailable and a blank action falls back to DEFAULT_ACTION.
            Log.warn("MacosInteractiveOperations", "Failure: %s", FailureDiagnostics.describe(error));
            String action = error.getDetails() != null
                    ? error.getDetails().optString("recommendedAction", "") : "";
            return Availability.unavailable(error.getCode() != null ? error.getCode() : "provider_unavailable",
                    action.isBlank() ? DEFAULT_ACTION : action);
        } catch (RuntimeException error) {
            Log.warn("MacosInteractiveOperations", "Failure: %s", FailureDiagnostics.describe(error));
            return Availability.unavailable("provider_unavailable", DEFAULT_ACTION);
        }
    }

    private static Set<String> operationTypes(Set<String> actions) {
        Set<String> types = new LinkedHashSet<>();
        actions.stream().sorted().forEach(action -> types.add("mac." + action));
        return Collections.unmodifiableSet(types);
    }

    /**
     * Immutable probe result. Only ready() sets ready to true, with code "ready" and an empty
     * action.
     */
    public static final class Availability {
        private final boolean ready;
        private final String code;
        private final String recommendedAction;

        private Availability(boolean ready, String code, String recommendedAction) {
            this.ready = ready;
            this.code = code;
            this.recommendedAction = recommendedAction;
        }

        public boolean isReady() { return ready; }
        public String getCode() { return code; }
        public String getRecommendedAction() { return recommendedAction; }

        public static Availability ready() { return new Availability(true, "ready", ""); }
        public static Availability unavailable(String code, String action) {
            return new Availability(false, code, action);
        }
    }
}
