/*
 * Owns one automation helper process and its client connection, starting the helper lazily when a
 * client is requested. Start-up resolves the helper path, applies a launch rate limit, creates a
 * socket directory, launches the process, polls the socket until health answers, then checks
 * service identity, protocol and required methods before the client is handed out. Every state
 * change runs under the instance lock, and closeInternal is the shared teardown used on failure,
 * invalidation, restart and close. A process-exit watcher can restart the helper once recovery on
 * exit has been requested, and tests can swap in a client or tune timings through Settings.
 */
package soltenix.platform.macos.automation;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MacosAutomationProviderManager implements AutoCloseable
{
    public static final String HELPER_PATH_PROPERTY = "soltenix.macos.automation.helper";

    public static final String HELPER_PATH_ENV = "SOLTENIX_MACOS_AUTOMATION_HELPER";

    static final String EXPECTED_SERVICE = "soltenix-macos-automation-provider";
    static final String EXPECTED_PROTOCOL = "soltenix.macos.jsonl";
    static final int EXPECTED_PROTOCOL_VERSION = 1;
    /**
     * validateHandshake rejects a helper whose advertised methods lack any of these names.
     */
    static final Set<String> REQUIRED_METHODS = Set.of(
        "health",
        "capabilities",
        "shutdown",
        "app.launch",
        "app.close",
        "window.get",
        "window.activate",
        "window.wait",
        "element.inspectPoint",
        "element.find",
        "element.findAll",
        "element.wait",
        "element.getDetails",
        "element.click",
        "element.input",
        "keyboard.sendKeys",
        "screen.capture",
        "capture.targets",
        "capture.exclusions.replace",
        "capture.exclusions.verify",
        "capture.exclusions.clear",
        "recording.start",
        "recording.stop"
    );

    private static final String LOG_TAG = "MacosAutomationProvider";
    /**
     * Only these codes, or a failure with no code, are retried while waiting for start-up; any
     * other code ends the wait at once.
     */
    private static final Set<String> RETRYABLE_STARTUP_CODES = Set.of("provider_disconnected", "provider_unresponsive");

    /**
     * The shared instance is the only one that registers a shutdown hook; instances built with
     * other launchers or settings never do.
     */
    private static final MacosAutomationProviderManager INSTANCE = new MacosAutomationProviderManager(
        new ChildProcessHelperLauncher(),
        MacosAutomationProviderManager::resolveHelperPath,
        Settings.defaults()
    );

    private final MacosHelperLauncher launcher;
    private final Supplier<Path> helperPathSupplier;
    private final Settings settings;
    /**
     * Nanosecond launch times, oldest first, trimmed by enforceLaunchLimit to those still inside
     * the restart window.
     */
    private final Deque<Long> launchTimesNanos = new ArrayDeque<>();

    private MacosAutomationClient client;
    private MacosSocketDirectory socketDirectory;
    private ProcessHandle helperProcess;
    private HelperIdentity helperIdentity;
    private boolean shutdownHookRegistered;
    /**
     * True while a client from installClientForTesting is active: no shutdown request is sent to
     * it, invalidate leaves it in place, and getClient will not launch a real helper.
     */
    private boolean testingClient;
    /**
     * Set by recoverExplorationHelperOnExit and cleared only by close, so the shutdown hook's
     * close cannot trigger a restart.
     */
    private boolean recoverOnExit;

    MacosAutomationProviderManager(MacosHelperLauncher launcher,
                                   Supplier<Path> helperPathSupplier,
                                   Settings settings)
    {
        this.launcher = Objects.requireNonNull(launcher, "launcher");
        this.helperPathSupplier = Objects.requireNonNull(helperPathSupplier, "helperPathSupplier");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public static MacosAutomationProviderManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the open client, or discards leftovers of a dead helper and starts a new one;
     * start-up failures surface as MacosAutomationException.
     */
    public synchronized MacosAutomationClient getClient()
    {
        if (client != null && client.isOpen()) {
            return client;
        }
        if (testingClient) {
            throw new MacosAutomationException("provider_disconnected", "The installed test helper client is closed");
        }
        discardClosedHelper();
        startHelper();
        return client;
    }

    public synchronized MacosAutomationClient currentClient()
    {
        return client != null && client.isOpen() ? client : null;
    }

    /**
     * Callers holding a client that has since been replaced get null, so a stale client is never
     * paired with the current helper's pid and start time.
     */
    public synchronized HelperIdentity helperIdentity(MacosAutomationClient expected)
    {
        return expected == client ? helperIdentity : null;
    }

    public record HelperIdentity(long pid, Instant startedAt)
    {
    }

    public synchronized void recoverExplorationHelperOnExit()
    {
        recoverOnExit = true;
    }

    /**
     * Failures are logged rather than thrown, so callers such as the exit watcher keep running
     * when the helper cannot come back, for example after hitting the restart limit.
     */
    public synchronized void restartExplorationHelper()
    {
        closeInternal();
        try {
            getClient();
        } catch (MacosAutomationException unavailable) {
            Log.warn(LOG_TAG, "Unable to restart the macOS automation helper: %s",
                FailureDiagnostics.describe(unavailable));
        }
    }

    public synchronized void installClientForTesting(MacosAutomationClient replacement)
    {
        installClientForTesting(replacement, null);
    }

    /**
     * Any current client is torn down first, while testingClient still describes that client, so a
     * real helper still gets its shutdown request. The given process only supplies an identity; it
     * is not tracked, so closeInternal never stops it.
     */
    public synchronized void installClientForTesting(MacosAutomationClient replacement, ProcessHandle process)
    {
        closeInternal();
        client = replacement;
        if (process != null) {
            helperIdentity = identity(process);
        }
        testingClient = replacement != null;
    }

    /**
     * Starts the helper first if no open client exists, then applies the shorter health timeout
     * instead of the client's 30 second default.
     */
    public synchronized JSONObject health()
    {
        return getClient().invoke("health", new JSONObject(), settings.healthTimeout);
    }

    /**
     * Only the current client can be invalidated; a stale reference or an installed test client is
     * ignored so the active connection survives.
     */
    public synchronized void invalidate(MacosAutomationClient failedClient)
    {
        if (failedClient == null || failedClient != client) {
            return;
        }
        if (testingClient) {
            return;
        }
        closeInternal();
    }

    /**
     * Clearing recoverOnExit before teardown stops the exit watcher from relaunching the helper
     * that this call is stopping.
     */
    @Override
    public synchronized void close()
    {
        recoverOnExit = false;
        closeInternal();
        testingClient = false;
    }

    /**
     * A closed client is always dropped; an open one only for unresponsive or protocol-error
     * codes. Other codes, or a null failure, leave an open client in use.
     */
    public static boolean shouldInvalidate(MacosAutomationClient failedClient, MacosAutomationException failure)
    {
        if (failedClient == null) {
            return false;
        }
        if (!failedClient.isOpen()) {
            return true;
        }
        String code = failure == null ? null : failure.getCode();
        return "provider_unresponsive".equals(code)
            || "provider_protocol_error".equals(code);
    }

    private void startHelper()
    {
        // This check comes before any launch attempt, so other operating systems never consume a
        // slot in the restart limit.
        if (settings.requireMacos && !isMacos()) {
            throw new MacosAutomationException(
                "unsupported_platform",
                "macOS desktop automation is only available on macOS"
            );
        }
        try {
            // Path resolution runs before the launch limit, so a missing helper bundle does not
            // count as a launch.
            Path helper = helperPathSupplier.get();
            enforceLaunchLimit();

            // The socket directory is stored before launching so that closeInternal removes it if
            // any later step fails.
            socketDirectory = MacosSocketDirectory.create(settings.socketRoots.get());
            ProcessHandle self = ProcessHandle.current();
            MacosHelperLauncher.LaunchRequest request = new MacosHelperLauncher.LaunchRequest(
                helper,
                socketDirectory.socketPath(),
                self.pid(),
                self.info().startInstant().orElse(null)
            );
            try {
                launcher.launch(request);
            } catch (MacosAutomationException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new MacosAutomationException(
                    "provider_launch_failed",
                    "Unable to launch the macOS automation helper",
                    exception
                );
            }

            Ready ready = awaitReady(socketDirectory.socketPath());
            // The client is stored before the handshake so that a rejected helper is still sent
            // shutdown and closed by closeInternal.
            client = ready.client;
            JSONObject capabilities = ready.client.invoke("capabilities", new JSONObject(), settings.healthTimeout);
            validateHandshake(ready.health, capabilities);
            // The helper's own pid comes from the health reply; -1 when absent.
            watchHelperProcess(ready.client, ready.health.optLong("pid", -1));
            Log.info(LOG_TAG, "macOS automation helper is ready (version "
                + ready.health.optString("version", "unknown") + ", protocol " + EXPECTED_PROTOCOL_VERSION + ")");
            registerShutdownHook();
        } catch (MacosAutomationException exception) {
            closeInternal();
            throw exception;
        } catch (RuntimeException exception) {
            closeInternal();
            throw new MacosAutomationException(
                "provider_launch_failed",
                "Unable to start the macOS automation helper",
                exception
            );
        }
    }

    /** Polls the helper socket until it answers health or the startup timeout expires. */
    private Ready awaitReady(Path socketPath)
    {
        long deadline = System.nanoTime() + settings.startupTimeout.toNanos();
        MacosAutomationException lastFailure = null;
        while (true) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new MacosAutomationException(
                    "provider_start_timeout",
                    "The macOS automation helper did not answer health within "
                        + settings.startupTimeout.toMillis() + " ms",
                    new JSONObject().put(
                        "recommendedAction",
                        "Check that the SolteNix automation helper is installed and allowed to run, then retry."
                    ),
                    lastFailure
                );
            }

            UnixSocketMacosAutomationClient candidate = null;
            try {
                candidate = UnixSocketMacosAutomationClient.connect(socketPath);
                // Each health attempt is capped by both limits; with the defaults, 3 s left of the
                // 15 s start-up budget gives a 3 s attempt rather than the 5 s health timeout.
                Duration attempt = Duration.ofNanos(Math.min(remaining, settings.healthTimeout.toNanos()));
                JSONObject health = candidate.invoke("health", new JSONObject(), attempt);
                return new Ready(candidate, health);
            } catch (MacosAutomationException exception) {
                // A half-open connection is closed before the next try so that failed attempts do
                // not leave connections open.
                if (candidate != null) {
                    candidate.close();
                }
                // Failures without a code or with a retryable code are retried until the deadline.
                if (exception.getCode() != null && !RETRYABLE_STARTUP_CODES.contains(exception.getCode())) {
                    throw exception;
                }
                lastFailure = exception;
            }

            // Sleeps one poll interval, 100 ms by default, or less when the deadline is closer; a
            // deadline already passed gives zero, skipping the sleep so the loop reports the
            // timeout.
            sleepQuietly(Math.min(settings.pollInterval.toMillis(),
                TimeUnit.NANOSECONDS.toMillis(Math.max(0, deadline - System.nanoTime()))));
        }
    }

    /**
     * Checks in a fixed order: service name, then protocol name and version, then required
     * methods. A null capabilities object fails the protocol check, so the methods lookup never
     * runs on null.
     */
    static void validateHandshake(JSONObject health, JSONObject capabilities)
    {
        String service = health == null ? "" : health.optString("service", "");
        if (!EXPECTED_SERVICE.equals(service)) {
            throw new MacosAutomationException(
                "provider_identity_mismatch",
                "The macOS automation helper identity is not recognized",
                new JSONObject()
                    .put("expectedService", EXPECTED_SERVICE)
                    .put("actualService", service)
            );
        }

        JSONObject protocol = capabilities == null ? null : capabilities.optJSONObject("protocol");
        String protocolName = protocol == null ? "" : protocol.optString("name", "");
        int protocolVersion = protocol == null ? -1 : protocol.optInt("version", -1);
        if (!EXPECTED_PROTOCOL.equals(protocolName) || protocolVersion != EXPECTED_PROTOCOL_VERSION) {
            throw new MacosAutomationException(
                "protocol_incompatible",
                "The macOS automation helper protocol is incompatible",
                new JSONObject()
                    .put("expectedName", EXPECTED_PROTOCOL)
                    .put("expectedVersion", EXPECTED_PROTOCOL_VERSION)
                    .put("actualName", protocolName)
                    .put("actualVersion", protocolVersion)
                    .put("recommendedAction", "Reinstall SolteNix so the helper matches this version.")
            );
        }

        JSONArray advertised = capabilities.optJSONArray("methods");
        Set<String> available = new HashSet<>();
        if (advertised != null) {
            for (int index = 0; index < advertised.length(); index++) {
                // Non-string or empty entries are skipped, and duplicates merge in the set.
                String method = advertised.optString(index, "");
                if (!method.isEmpty()) {
                    available.add(method);
                }
            }
        }
        // TreeSet sorts the missing names, so if app.close and recording.stop are absent the
        // message lists them as app.close, recording.stop.
        Set<String> missing = new TreeSet<>(REQUIRED_METHODS);
        missing.removeAll(available);
        if (!missing.isEmpty()) {
            throw new MacosAutomationException(
                "provider_capability_missing",
                "The macOS automation helper is missing required methods: " + String.join(", ", missing),
                new JSONObject().put("missingMethods", new JSONArray(missing))
            );
        }
    }

    /** Refuses to launch when the helper was started too often within the restart window. */
    private void enforceLaunchLimit()
    {
        long now = settings.nanoClock.getAsLong();
        long window = settings.restartWindow.toNanos();
        // Entries at least one window old are dropped; with defaults of 3 launches per 60 s and
        // launches at 0, 10 and 20 s, a start at 70 s drops the first two and proceeds.
        while (!launchTimesNanos.isEmpty() && now - launchTimesNanos.peekFirst() >= window) {
            launchTimesNanos.removeFirst();
        }
        if (launchTimesNanos.size() >= settings.maxLaunchesPerWindow) {
            // Time until the oldest launch leaves the window: launches at 0, 10 and 20 s with a
            // start at 30 s give 0 + 60 - 30 = 30 s, reported as 30000 ms, and at least 1 ms.
            long retryAfterMs = TimeUnit.NANOSECONDS.toMillis(launchTimesNanos.peekFirst() + window - now);
            throw new MacosAutomationException(
                "provider_restart_limit",
                "The macOS automation helper was started " + launchTimesNanos.size() + " times within "
                    + settings.restartWindow.toSeconds() + " seconds",
                new JSONObject()
                    .put("retryAfterMs", Math.max(1, retryAfterMs))
                    .put("recommendedAction", "Check the helper permissions in System Settings, then retry in SolteNix.")
            );
        }
        // The launch is counted before the process starts, so launches that later fail still count
        // toward the limit.
        launchTimesNanos.addLast(now);
    }

    private void watchHelperProcess(UnixSocketMacosAutomationClient connected, long pid)
    {
        // A missing pid or this JVM's own pid leaves no process to watch, so closeInternal later
        // has no process handle to stop.
        if (pid <= 0 || pid == ProcessHandle.current().pid()) {
            return;
        }
        ProcessHandle.of(pid).ifPresent(handle -> {
            helperProcess = handle;
            helperIdentity = identity(handle);
            // The exit callback runs on another thread: it fails the connection with
            // provider_disconnected so the client reports the exit, then asks for recovery under
            // the manager lock.
            handle.onExit().thenRunAsync(() -> {
                connected.failConnection(new MacosAutomationException(
                    "provider_disconnected",
                    "The macOS automation helper exited"
                ));
                recoverExitedHelper(connected);
            });
        });
    }

    private static HelperIdentity identity(ProcessHandle process)
    {
        return process.info().startInstant()
            .map(startedAt -> new HelperIdentity(process.pid(), startedAt))
            .orElse(null);
    }

    private synchronized void recoverExitedHelper(MacosAutomationClient exited)
    {
        // closeInternal clears client before stopping the process, so a helper stopped on purpose
        // no longer matches here and is not restarted.
        if (!recoverOnExit || client != exited) {
            return;
        }
        restartExplorationHelper();
    }

    static Path resolveHelperPath()
    {
        // A blank system property falls through to the environment variable, so the property wins
        // only when it has content.
        String configured = System.getProperty(HELPER_PATH_PROPERTY);
        if (configured == null || configured.isBlank()) {
            configured = System.getenv(HELPER_PATH_ENV);
        }
        if (configured == null || configured.isBlank()) {
            throw new MacosAutomationException(
                "provider_not_found",
                "The macOS automation helper path is not configured. Set -D"
                    + HELPER_PATH_PROPERTY + "=<path to the helper .app>"
            );
        }
        Path helper = Paths.get(configured.trim());
        // The path must be an existing directory whose name ends in .app, matched without regard
        // to case, so Helper.APP is accepted but a plain binary is rejected.
        if (!Files.isDirectory(helper) || !helper.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".app")) {
            throw new MacosAutomationException(
                "provider_not_found",
                "The macOS automation helper bundle was not found: " + helper,
                new JSONObject().put("recommendedAction", "Reinstall SolteNix.")
            );
        }
        return helper;
    }

    private void registerShutdownHook()
    {
        // Registers at most once, and only for the shared instance; the hook runs close, which
        // also disables recovery on exit.
        if (shutdownHookRegistered || this != INSTANCE) {
            return;
        }
        shutdownHookRegistered = true;
        Runtime.getRuntime().addShutdownHook(new Thread(this::close, "macos-automation-helper-shutdown"));
    }

    private void closeInternal()
    {
        // The field is cleared first, so getClient, currentClient and the exit watcher see no
        // client while teardown is in progress.
        MacosAutomationClient activeClient = client;
        client = null;
        if (activeClient != null) {
            // Test clients and connections already closed get no shutdown request; a failed
            // request is only logged so teardown continues.
            if (!testingClient && activeClient.isOpen()) {
                try {
                    activeClient.invoke("shutdown", new JSONObject(), settings.shutdownTimeout);
                } catch (RuntimeException failure) {
                    Log.warn(LOG_TAG, "Helper shutdown failed: %s", FailureDiagnostics.describe(failure));
                }
            }
            activeClient.close();
        }
        // The process stop waits up to shutdownTimeout, 2 s by default, and may throw if the exit
        // cannot be confirmed.
        if (helperProcess != null) {
            stopHelperProcess(helperProcess, settings.shutdownTimeout);
            helperProcess = null;
        }
        helperIdentity = null;
        // The socket directory is closed only after the helper process has been stopped.
        if (socketDirectory != null) {
            socketDirectory.close();
            socketDirectory = null;
        }
    }

    /** Waits for a graceful exit, then escalates to destroy and finally destroyForcibly. */
    private static void stopHelperProcess(ProcessHandle handle, Duration grace)
    {
        try {
            // First stage: returns as soon as the helper exits within the grace period, for
            // instance after honoring the shutdown request.
            handle.onExit().get(grace.toMillis(), TimeUnit.MILLISECONDS);
            return;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception stillRunning) {
            Log.warn("MacosAutomationProviderManager", "Failure: %s", FailureDiagnostics.describe(stillRunning));
        }

        if (!handle.isAlive()) {
            return;
        }

        // Second stage: a normal termination request, then up to one second for the exit; if that
        // wait fails, a forcible kill follows.
        handle.destroy();
        try {
            handle.onExit().get(1, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            handle.destroyForcibly();
        } catch (Exception stillRunning) {
            Log.warn("MacosAutomationProviderManager", "Failure: %s", FailureDiagnostics.describe(stillRunning));
            handle.destroyForcibly();
        }

        if (!handle.isAlive()) {
            return;
        }
        // Final stage: one more grace period after the forcible kill; if the exit is still
        // unconfirmed the caller gets provider_unresponsive, or provider_interrupted with the
        // interrupt flag restored.
        try {
            handle.onExit().get(grace.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new MacosAutomationException(
                "provider_interrupted",
                "Helper exit could not be confirmed",
                interrupted
            );
        } catch (Exception pending) {
            throw new MacosAutomationException(
                "provider_unresponsive",
                "Helper exit could not be confirmed",
                pending
            );
        }
    }

    private void discardClosedHelper()
    {
        // Runs teardown only if a client, process or socket directory from an earlier helper is
        // still recorded.
        if (client != null || helperProcess != null || socketDirectory != null) {
            closeInternal();
        }
    }

    private static boolean isMacos()
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Matches os.name case-insensitively, accepting names that contain either mac or darwin.
        return os.contains("mac") || os.contains("darwin");
    }

    private static void sleepQuietly(long millis)
    {
        // Zero or negative waits return at once, which the start-up loop relies on when the
        // deadline is reached.
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored and the wait turns into provider_interrupted, ending
            // the start-up loop.
            Thread.currentThread().interrupt();
            throw new MacosAutomationException(
                "provider_interrupted",
                "Interrupted while waiting for the macOS automation helper",
                interrupted
            );
        }
    }

    /**
     * Pairs a connected client with its first health reply so startHelper can validate the service
     * and read the helper pid.
     */
    private static final class Ready
    {
        private final UnixSocketMacosAutomationClient client;
        private final JSONObject health;

        private Ready(UnixSocketMacosAutomationClient client, JSONObject health)
        {
            this.client = client;
            this.health = health;
        }
    }

    /**
     * Immutable timing and environment options; each with method returns a changed copy. Defaults:
     * 15 s start-up, 5 s per health call, 100 ms polling, 2 s shutdown grace, at most 3 launches
     * per 60 s, and a macOS-only check.
     */
    static final class Settings
    {
        final Duration startupTimeout;
        final Duration healthTimeout;
        final Duration pollInterval;
        final Duration shutdownTimeout;
        final Duration restartWindow;
        final int maxLaunchesPerWindow;
        /**
         * Queried again on each helper start, so the socket roots are resolved when the directory
         * is created.
         */
        final Supplier<List<Path>> socketRoots;
        /**
         * Used only by the launch limit; the start-up deadline in awaitReady reads System.nanoTime
         * directly.
         */
        final LongSupplier nanoClock;
        final boolean requireMacos;

        private Settings(Duration startupTimeout,
                         Duration healthTimeout,
                         Duration pollInterval,
                         Duration shutdownTimeout,
                         Duration restartWindow,
                         int maxLaunchesPerWindow,
                         Supplier<List<Path>> socketRoots,
                         LongSupplier nanoClock,
                         boolean requireMacos)
        {
            this.startupTimeout = startupTimeout;
            this.healthTimeout = healthTimeout;
            this.pollInterval = pollInterval;
            this.shutdownTimeout = shutdownTimeout;
            this.restartWindow = restartWindow;
            this.maxLaunchesPerWindow = maxLaunchesPerWindow;
            this.socketRoots = socketRoots;
            this.nanoClock = nanoClock;
            this.requireMacos = requireMacos;
        }

        static Settings defaults()
        {
            return new Settings(
                Duration.ofSeconds(15),
                Duration.ofSeconds(5),
                Duration.ofMillis(100),
                Duration.ofSeconds(2),
                Duration.ofSeconds(60),
                3,
                MacosSocketDirectory::defaultRoots,
                System::nanoTime,
                true
            );
        }

        Settings withStartupTimeout(Duration value)
        {
            return new Settings(value, healthTimeout, pollInterval, shutdownTimeout, restartWindow,
                maxLaunchesPerWindow, socketRoots, nanoClock, requireMacos);
        }

        Settings withHealthTimeout(Duration value)
        {
            return new Settings(startupTimeout, value, pollInterval, shutdownTimeout, restartWindow,
                maxLaunchesPerWindow, socketRoots, nanoClock, requireMacos);
        }

        Settings withPollInterval(Duration value)
        {
            return new Settings(startupTimeout, healthTimeout, value, shutdownTimeout, restartWindow,
                maxLaunchesPerWindow, socketRoots, nanoClock, requireMacos);
        }

        Settings withShutdownTimeout(Duration value)
        {
            return new Settings(startupTimeout, healthTimeout, pollInterval, value, restartWindow,
                maxLaunchesPerWindow, socketRoots, nanoClock, requireMacos);
        }

        Settings withRestartLimit(int launches, Duration window)
        {
            return new Settings(startupTimeout, healthTimeout, pollInterval, shutdownTimeout, window,
                launches, socketRoots, nanoClock, requireMacos);
        }

        Settings withSocketRoots(Supplier<List<Path>> value)
        {
            return new Settings(startupTimeout, healthTimeout, pollInterval, shutdownTimeout, restartWindow,
                maxLaunchesPerWindow, value, nanoClock, requireMacos);
        }

        Settings withNanoClock(LongSupplier value)
        {
            return new Settings(startupTimeout, healthTimeout, pollInterval, shutdownTimeout, restartWindow,
                maxLaunchesPerWindow, socketRoots, value, requireMacos);
        }

        Settings withRequireMacos(boolean value)
        {
            return new Settings(startupTimeout, healthTimeout, pollInterval, shutdownTimeout, restartWindow,
                maxLaunchesPerWindow, socketRoots, nanoClock, value);
        }
    }
}
