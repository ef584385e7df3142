/*
 * Collects trace evidence after steps whose operation type starts with "mac.", in two independent
 * channels: a window screenshot, optionally marked with the frame of the element the step acted
 * on, and an Accessibility snapshot of the focused element. captureAfterStep runs both channels
 * and combines their outcomes into a captureStatus. Each channel also records its own status in
 * the metadata. The screenshot window is taken first from the step's resolved parameters, then
 * from its result data, then from a window remembered per task in a bounded LRU map that app steps
 * and earlier captures fill. Every call to the helper happens inside a CapturePermit from the
 * injected CaptureAdmission. A checked JPEG "exploration.picture" is preferred, and a PNG
 * "screen.capture" is the fallback.
 */
package soltenix.platform.macos.trace;

import soltenix.core.logging.Log;
import soltenix.core.trace.TraceArtifactWriter;
import soltenix.core.trace.TraceCaptureContext;
import soltenix.core.trace.TraceCaptureResult;
import soltenix.core.trace.TraceEvidenceAdapter;
import soltenix.core.trace.TraceStoredArtifact;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.platform.jvm.trace.StepScreenshotMarker;
import soltenix.platform.macos.automation.MacosAutomationClient;
import soltenix.platform.macos.automation.MacosAutomationException;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;
import soltenix.platform.macos.executor.MacosAutomationOperationExecutor;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** macOS screenshot and Accessibility evidence for trace steps. */
public final class MacosTraceEvidenceAdapter implements TraceEvidenceAdapter {
    /**
     * Character cap for focused-element JSON that is inlined because no artifact store is
     * available.
     */
    private static final int MAX_INLINE_TEXT_LENGTH = 20000;
    /**
     * Timeout for each helper call made under a permit; checkedPicture uses its own 5 s timeout.
     */
    private static final Duration CAPTURE_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Upper bound on windowByTask entries.
     */
    private static final int MAX_TRACKED_TASKS = 32;
    /**
     * Passed to the helper as element.find's own timeoutMs, separate from the client-side
     * CAPTURE_TIMEOUT.
     */
    private static final int ELEMENT_LOOKUP_MS = 1000;
    private final Supplier<MacosAutomationClient> clientSupplier;
    private final CaptureAdmission captureAdmission;
    /** Remembers the window an application or step acted on, for screenshot fallbacks. */
    private final Map<String, JSONObject> windowByTask = Collections.synchronizedMap(
            new LinkedHashMap<String, JSONObject>(16, 0.75f, true) {
                // The map uses access order (true), so each get refreshes an entry. After an
                // insert that takes the size past 32, the least recently used task's window is
                // evicted; for example, a 33rd task drops whichever task was touched longest ago.
                // The synchronized wrapper matters because even get reorders the map.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
                    return size() > MAX_TRACKED_TASKS;
                }
            });

    public MacosTraceEvidenceAdapter(CaptureAdmission captureAdmission) {
        // The lambda looks up the manager on every capture rather than once at construction.
        this(() -> MacosAutomationProviderManager.getInstance().getClient(), captureAdmission);
    }

    MacosTraceEvidenceAdapter(Supplier<MacosAutomationClient> clientSupplier,
            CaptureAdmission captureAdmission) {
        if (clientSupplier == null) throw new IllegalArgumentException("macOS automation client supplier is required");
        this.clientSupplier = clientSupplier;
        // A null admission means captures are never gated.
        this.captureAdmission = captureAdmission != null ? captureAdmission : CaptureAdmission.unrestricted();
    }

    @Override
    public String getAdapterId() { return "macos"; }

    @Override
    public TraceCaptureResult captureAfterStep(TraceCaptureContext context) {
        TraceCaptureResult result = TraceCaptureResult.empty().putMetadata("adapter", getAdapterId());
        // Non-mac steps are tagged not_applicable and nothing is captured.
        if (!operationType(context).startsWith("mac.")) {
            return result.putMetadata("captureStatus", "not_applicable").putMetadata("skipReason", "non_macos_step");
        }
        // The application window from a mac.app.* step is stored for later steps that name no
        // window; this step's own scope already comes from its result data.
        rememberApplication(context);
        result.putMetadata("captureStatus", "partial");
        // Each channel is captured independently: a denied Accessibility permission
        // must not cost the run its screenshot, and one blank window capture must
        // not block a focused-element snapshot.
        boolean capturedAny = false;
        boolean captureFailed = false;
        try {
            capturedAny = addScreenshotArtifact(context, result);
        } catch (Exception error) {
            Log.warn("MacosTraceEvidenceAdapter", "Failure: %s", FailureDiagnostics.describe(error));
            captureFailed = true;
            result.putMetadata("screenshotStatus", "failed");
            result.addWarning("macOS screenshot capture failed: " + messageOf(error));
        }
        try {
            if (addFocusedElementArtifact(context, result)) capturedAny = true;
        } catch (Exception error) {
            Log.warn("MacosTraceEvidenceAdapter", "Failure: %s", FailureDiagnostics.describe(error));
            captureFailed = true;
            result.putMetadata("axStatus", "failed");
            result.addWarning("macOS focused element capture failed: " + messageOf(error));
        }
        // The final status is "captured" only when something was stored and neither channel threw,
        // and "failed" when nothing was stored. Otherwise it stays "partial": for example, a
        // stored screenshot plus an inspectFocus exception. Two skips with no exceptions (no
        // artifact store, empty focus) also end as "failed".
        if (capturedAny && !captureFailed) {
            result.putMetadata("captureStatus", "captured");
        } else if (!capturedAny) {
            result.putMetadata("captureStatus", "failed");
        }
        return result;
    }

    private boolean addScreenshotArtifact(TraceCaptureContext context, TraceCaptureResult result)
            throws Exception {
        TraceArtifactWriter writer = context.getArtifactWriter();
        // Unlike the focused element, a screenshot is never inlined; without a store it is
        // skipped.
        if (!writer.isAvailable()) {
            result.putMetadata("screenshotStatus", "skipped_no_artifact_store");
            return false;
        }
        // Capture only the window the step acted on.
        Scope scope = screenshotScope(context);
        if (scope == null) {
            result.putMetadata("screenshotStatus", "skipped_no_target_window").putMetadata("screenshotScope", "none");
            return false;
        }
        // Even a remembered scope is stored again, which keeps the task's LRU entry fresh.
        rememberWindow(context, scope.selector);
        JSONObject window;
        JSONObject response;
        boolean overviewSafe;
        // One permit covers window.get, the picture check and any fallback capture. It is released
        // before decoding and before elementFrame opens a second permit. Exceptions from open that
        // are not MacosAutomationException propagate, and captureAfterStep records them as a
        // failed screenshot.
        try (CapturePermit permit = captureAdmission.open(taskId(context))) {
            MacosAutomationClient client = clientSupplier.get();
            window = client.invoke("window.get", new JSONObject().put("selector", scope.selector),
                    CAPTURE_TIMEOUT).getJSONObject("window");
            String windowId = window.optString("windowId", "");
            // Without a window server id neither capture path can target the window; the thrown
            // exception lands in the catch below as skipped_window_unavailable.
            if (windowId.isEmpty()) {
                throw new MacosAutomationException("window_not_found", "The window has no window server id");
            }
            response = checkedPicture(client, scope.selector, windowId);
            // overviewSafe is true only when the helper's checked picture matched this window; it
            // is recorded on the artifact and also decides the JPEG/PNG format.
            overviewSafe = response != null;
            if (!overviewSafe) {
                JSONObject request = new JSONObject().put("target", "window").put("windowId", windowId)
                        .put("imageFormat", "png").put("includeCursor", true).put("returnData", true);
                String generation = permit.getExclusionOwnerGeneration();
                // The exclusion owner generation is sent only when the permit carries a non-blank
                // one.
                if (generation != null && !generation.isBlank()) {
                    request.put("exclusionOwnerGeneration", generation);
                }
                response = client.invoke("screen.capture", request, CAPTURE_TIMEOUT);
            }
        } catch (MacosAutomationException unavailable) {
            Log.warn("MacosTraceEvidenceAdapter", "Failure: %s", FailureDiagnostics.describe(unavailable));
            // Only the permission_denied code maps to the screen-recording status; every other
            // helper error counts as the window being unavailable.
            result.putMetadata("screenshotStatus", "permission_denied".equals(unavailable.getCode())
                    ? "skipped_screen_recording_permission" : "skipped_window_unavailable");
            result.putMetadata("screenshotScope", scope.name);
            result.addWarning("macOS window capture failed: " + messageOf(unavailable));
            return false;
        }
        result.putMetadata("screenshotScope", scope.name);
        String encoded = response.optString("data", "").trim();
        // A response with blank data is reported as "empty", not as a failure.
        if (encoded.isEmpty()) {
            result.putMetadata("screenshotStatus", "empty");
            result.addWarning("macOS screenshot capture returned no image data");
            return false;
        }
        // Malformed Base64 throws IllegalArgumentException, which escapes to captureAfterStep and
        // marks the screenshot failed.
        byte[] screenshot = Base64.getDecoder().decode(encoded);
        // `exploration.picture` returns a JPEG; a drawn marker replaces the image
        // with a PNG.
        boolean jpeg = overviewSafe;
        // Mark the element the step acted on, relative to the window frame.
        JSONObject frame = window.optJSONObject("frame");
        // A marker needs both an element selector from the scope and the window's frame; element
        // lookup errors only skip the box.
        JSONObject target = scope.element != null && frame != null
                ? elementFrame(context, scope.element, result) : null;
        if (target != null) {
            // The window frame is rounded to integers while the element frame stays fractional. A
            // null result from mark keeps the unmarked image and its original format.
            byte[] marked = StepScreenshotMarker.mark(screenshot,
                    (int) Math.round(frame.optDouble("x")), (int) Math.round(frame.optDouble("y")),
                    (int) Math.round(frame.optDouble("width")), (int) Math.round(frame.optDouble("height")),
                    target.optDouble("x"), target.optDouble("y"), target.optDouble("width"),
                    target.optDouble("height"));
            if (marked != null) {
                screenshot = marked;
                jpeg = false;
                result.putMetadata("elementMarker", "drawn");
            }
        }
        // With global sequence 7 in the healing_failure phase, the id is
        // "macos-screenshot-7-healing" and the file is "step-000007-healing-macos-screenshot.png"
        // (or ".jpg" when the checked picture is unmarked).
        TraceStoredArtifact stored = writer.writeBytes(
                "macos-screenshot-" + context.getGlobalSequence() + phaseSuffix(context),
                stepFilePrefix(context) + "-macos-screenshot." + (jpeg ? "jpg" : "png"),
                jpeg ? "image/jpeg" : "image/png", screenshot);
        Map<String, Object> artifact = new LinkedHashMap<>(
                stored.toMetadata("macos.screenshot", phase(context)));
        artifact.put("operationPath", operationPath(context));
        artifact.put("overviewSafe", overviewSafe);
        artifact.put("windowId", window.optString("windowId"));
        if (frame != null) artifact.put("windowFrame", frame.toMap());
        if (target != null) artifact.put("elementFrame", target.toMap());
        result.addArtifact(artifact);
        result.putMetadata("screenshotStatus", "captured");
        return true;
    }

    /**
     * Returns the checked JPEG picture of the given window for the Overview, or null
     * when the picture cannot be obtained or does not match that window.
     */
    private static JSONObject checkedPicture(MacosAutomationClient client, JSONObject selector, String windowId) {
        // Shorter than CAPTURE_TIMEOUT, so a slow check leaves time for the fallback capture.
        Duration timeout = Duration.ofSeconds(5);
        try {
            // A strict, one-node tree request is used only to obtain the binding that
            // exploration.picture needs.
            JSONObject tree = client.invoke("element.tree", new JSONObject().put("selector", selector)
                    .put("strict", true).put("maxDepth", 1).put("maxNodes", 1), timeout);
            JSONObject binding = tree.optJSONObject("binding");
            if (binding == null) return null;
            JSONObject picture = client.invoke("exploration.picture",
                    new JSONObject().put("binding", binding), timeout);
            // The picture is accepted only if all three hold: same windowId, jpeg format, and
            // non-blank data. Any mismatch returns null, which sends the caller to screen.capture.
            return windowId.equals(picture.optString("windowId"))
                    && "jpeg".equals(picture.optString("format"))
                    && !picture.optString("data").isBlank()
                    ? picture : null;
        } catch (MacosAutomationException unavailable) {
            // Only helper errors fall back quietly; other exceptions, such as JSON errors,
            // propagate out of addScreenshotArtifact.
            Log.warn("MacosTraceEvidenceAdapter",
                    "Run screenshot could not be cleared for the Overview: %s",
                    FailureDiagnostics.describe(unavailable));
            return null;
        }
    }

    /** The element marker is a nicety: any lookup failure simply draws no box. */
    private JSONObject elementFrame(TraceCaptureContext context, JSONObject selector,
            TraceCaptureResult result) {
        try {
            // This permit is separate from the screenshot's, which is already closed at this
            // point.
            try (CapturePermit ignored = captureAdmission.open(taskId(context))) {
                JSONObject found = clientSupplier.get().invoke("element.find",
                        new JSONObject().put("selector", selector).put("timeoutMs", ELEMENT_LOOKUP_MS),
                        CAPTURE_TIMEOUT);
                JSONObject element = found != null ? found.optJSONObject("element") : null;
                JSONObject frame = element != null ? element.optJSONObject("frame") : null;
                // A frame with zero or negative width or height yields no box.
                return frame != null && frame.optDouble("width", 0) > 0
                        && frame.optDouble("height", 0) > 0 ? frame : null;
            }
        } catch (Exception unavailable) {
            Log.warn("MacosTraceEvidenceAdapter", "Failure: %s", FailureDiagnostics.describe(unavailable));
            result.addWarning("macOS element marker skipped: " + messageOf(unavailable));
            return null;
        }
    }

    /**
     * Resolves what this capture is about: the window the step targeted (or named
     * by its result), else the window remembered for the task.
     */
    Scope screenshotScope(TraceCaptureContext context) {
        // The step's own parameters come first, then the windows named in its result data, then
        // the task's remembered window.
        JSONObject parameters = stepParameters(context);
        String operationType = operationType(context);
        if (parameters != null) {
            JSONObject selector = parameters.optJSONObject("selector");
            JSONObject window = windowOnly(selector);
            if (window != null) {
                // Only element and keyboard steps get a marker, and only when their selector has a
                // non-empty element path; for a bare window selector, element is null.
                boolean marks = operationType.startsWith("mac.element.")
                        || "mac.keyboard.sendKeys".equals(operationType);
                return new Scope("window", window, marks && hasElementPath(selector) ? selector : null);
            }
        }
        Map<String, Object> data = context.getResultData();
        if (data != null) {
            // Sources are tried in order: the result's element, then its window, then its
            // application bundle.
            JSONObject produced = windowFromResult(data.get("element"));
            if (produced == null) produced = windowFromResult(data.get("window"));
            if (produced == null) produced = applicationWindow(data.get("application"));
            if (produced != null) return new Scope("window", produced, null);
        }
        String taskId = taskId(context);
        // A remembered window is labelled "application" scope; without a task id there is nothing
        // to look up.
        JSONObject remembered = taskId.isEmpty() ? null : windowByTask.get(taskId);
        return remembered != null ? new Scope("application", remembered, null) : null;
    }

    private static boolean hasElementPath(JSONObject selector) {
        JSONArray path = selector != null ? selector.optJSONArray("path") : null;
        return path != null && !path.isEmpty();
    }

    /**
     * @return a copy of the selector pointing at the enclosing window (empty
     *         element path), or null when there is no bundle identity to widen to
     */
    static JSONObject windowOnly(JSONObject selector) {
        // A non-blank bundleId is required. Copying through toString leaves the caller's selector
        // unchanged when the path is replaced.
        if (selector == null || selector.optString("bundleId", "").isBlank()) return null;
        JSONObject window = new JSONObject(selector.toString());
        // The selector's JSON form is "path"; replace it with an empty array.
        window.put("path", new JSONArray());
        return window;
    }

    private static JSONObject windowFromResult(Object value) {
        JSONObject object = asObject(value);
        if (object == null) return null;
        JSONObject selector = windowOnly(object.optJSONObject("selector"));
        return selector != null ? selector : applicationWindow(object.opt("application"));
    }

    private static JSONObject applicationWindow(Object value) {
        JSONObject application = asObject(value);
        String bundleId = application != null ? application.optString("bundleId", "") : "";
        // Builds a minimal selector for the application's window: version 1, platform macos,
        // bundleId, empty path.
        return bundleId.isBlank() ? null : new JSONObject().put("version", 1)
                .put("platform", "macos").put("bundleId", bundleId).put("path", new JSONArray());
    }

    /** A Map or JSONObject becomes JSONObject; anything else gives null. */
    private static JSONObject asObject(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        // Maps are converted so that result data in either form can be read.
        if (value instanceof Map) return new JSONObject((Map<?, ?>) value);
        return null;
    }

    /** The variable-resolved macOS request parameters of the step being captured. */
    private JSONObject stepParameters(TraceCaptureContext context) {
        Operation operation = context != null && context.getStep() != null ? context.getStep().getOperation() : null;
        if (operation == null) return null;
        try {
            // Variables are resolved first and then turned into the helper's wire form. Any
            // failure returns null, so the scope falls back to the result data.
            Map<String, Object> resolved = operation.resolveParametersDeep(context.getVariables());
            return new MacosAutomationOperationExecutor(operation.getOperationType()).wireParameters(resolved);
        } catch (Exception unresolved) {
            Log.warn("MacosTraceEvidenceAdapter", "Failure: %s", FailureDiagnostics.describe(unresolved));
            return null;
        }
    }

    private void rememberApplication(TraceCaptureContext context) {
        String taskId = taskId(context);
        if (taskId.isEmpty()) return;
        // Only mac.app.* steps with result data and a non-blank bundleId update the task's window.
        if (operationType(context).startsWith("mac.app.") && context.getResultData() != null) {
            JSONObject window = applicationWindow(context.getResultData().get("application"));
            if (window != null) windowByTask.put(taskId, window);
        }
    }

    private void rememberWindow(TraceCaptureContext context, JSONObject window) {
        String taskId = taskId(context);
        if (!taskId.isEmpty() && window != null) windowByTask.put(taskId, window);
    }

    private boolean addFocusedElementArtifact(TraceCaptureContext context, TraceCaptureResult result)
            throws Exception {
        JSONObject focused;
        try (CapturePermit ignored = captureAdmission.open(taskId(context))) {
            // Exceptions from open or invoke are not caught here; captureAfterStep marks axStatus
            // failed.
            focused = clientSupplier.get().invoke("element.inspectFocus", new JSONObject(), CAPTURE_TIMEOUT);
        }
        // An empty JSON object means no element was focused.
        if (focused.isEmpty()) {
            result.putMetadata("axStatus", "empty");
            return false;
        }
        Map<String, Object> artifact = textArtifact(context,
                "macos-focused-element-" + context.getGlobalSequence() + phaseSuffix(context),
                stepFilePrefix(context) + "-macos-focused-element.json", "macos.focusedElement",
                "application/vnd.soltenix.macos-ax+json", focused.toString(2));
        artifact.put("operationPath", operationPath(context));
        // Always 1, because inspectFocus returns only the focused node.
        artifact.put("nodeCount", 1);
        result.addArtifact(artifact);
        result.putMetadata("axStatus", "captured");
        return true;
    }

    private Map<String, Object> textArtifact(TraceCaptureContext context, String artifactId,
            String fileName, String type, String contentType, String text) throws Exception {
        TraceArtifactWriter writer = context.getArtifactWriter();
        // With a store, the text is written as a file. Without one, it is inlined and capped: for
        // example, 25000 characters keep the first 20000 plus "...<truncated>", with truncated set
        // to true.
        if (writer.isAvailable()) {
            return new LinkedHashMap<>(writer.writeText(artifactId, fileName,
                    contentType, text).toMetadata(type, phase(context)));
        }
        Map<String, Object> artifact = new LinkedHashMap<>();
        artifact.put("id", artifactId);
        artifact.put("type", type);
        artifact.put("phase", phase(context));
        artifact.put("storage", "inline");
        artifact.put("contentType", contentType);
        artifact.put("inlineText", text.length() <= MAX_INLINE_TEXT_LENGTH
                ? text : text.substring(0, MAX_INLINE_TEXT_LENGTH) + "...<truncated>");
        artifact.put("truncated", text.length() > MAX_INLINE_TEXT_LENGTH);
        return artifact;
    }

    private static String operationType(TraceCaptureContext context) {
        String type = context != null && context.getStep() != null && context.getStep().getOperation() != null
                ? context.getStep().getOperation().getOperationType() : null;
        // A missing type gives "", so the "mac." check in captureAfterStep fails and the step
        // counts as non-macOS.
        return type != null ? type.trim() : "";
    }

    private static String taskId(TraceCaptureContext context) {
        return context != null && context.getTask() != null && context.getTask().getTaskId() != null
                ? context.getTask().getTaskId() : "";
    }

    private static String stepFilePrefix(TraceCaptureContext context) {
        // Zero-padded to six digits, so sequence 42 gives "step-000042"; a null context uses 0.
        String prefix = String.format(Locale.ROOT, "step-%06d", context != null ? context.getGlobalSequence() : 0);
        return "healing_failure".equals(phase(context)) ? prefix + "-healing" : prefix;
    }

    private static String operationPath(TraceCaptureContext context) {
        return context != null && context.getStep() != null ? context.getStep().getOperationPath() : "";
    }

    private static String phaseSuffix(TraceCaptureContext context) {
        return "healing_failure".equals(phase(context)) ? "-healing" : "";
    }

    private static String phase(TraceCaptureContext context) {
        // A null context is treated as the after_failure phase.
        return context != null ? context.getCapturePhase() : "after_failure";
    }

    private static String messageOf(Exception error) {
        String message = error != null ? error.getMessage() : null;
        // A blank message falls back to the exception's simple class name, so warnings never end
        // empty.
        return message != null && !message.isBlank() ? message
                : error != null ? error.getClass().getSimpleName() : "unknown error";
    }

    /** What a capture attempt is about: the window an element step acted on, or the application's. */
    static final class Scope {
        /**
         * "window" or "application"; it is reported as screenshotScope.
         */
        final String name;
        final JSONObject selector;
        final JSONObject element;

        Scope(String name, JSONObject selector, JSONObject element) {
            this.name = name;
            this.selector = selector;
            this.element = element;
        }
    }

    /** Admits one capture for a task; the permit may carry an exclusion owner generation. */
    @FunctionalInterface
    public interface CaptureAdmission {
        CapturePermit open(String taskId) throws Exception;
        /**
         * A permit with no exclusion generation and nothing to release.
         */
        static CaptureAdmission unrestricted() { return ignored -> new CapturePermit(null, () -> {}); }
    }

    /** Held for the duration of one capture; closing releases the held resource once. */
    public static final class CapturePermit implements AutoCloseable {
        private final String exclusionOwnerGeneration;
        private final AutoCloseable held;
        private boolean closed;

        public CapturePermit(String exclusionOwnerGeneration, AutoCloseable held) {
            this.exclusionOwnerGeneration = exclusionOwnerGeneration;
            // A null resource is replaced by a no-op, so close never has to null-check.
            this.held = held != null ? held : () -> {};
        }

        public String getExclusionOwnerGeneration() { return exclusionOwnerGeneration; }

        @Override
        public synchronized void close() throws Exception {
            // The flag, checked under synchronization, makes the release happen at most once.
            // Because it is set before held.close, a release that throws is not retried.
            if (closed) return;
            closed = true;
            held.close();
        }
    }
}
