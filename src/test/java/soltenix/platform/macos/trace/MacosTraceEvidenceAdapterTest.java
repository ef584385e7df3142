/*
 * Checks the trace adapter that gathers evidence after each macOS step. clickContext builds a
 * click step whose selector names the app through a variable, supplied in the context's variable
 * map, and places artifacts in the given directory, or nowhere when it is null. Against the shared
 * manager's helper, the adapter stores a screenshot with the clicked element boxed in red plus the
 * focused element's description; without a directory the screenshot is skipped and the focus is
 * kept inline. A non-mac step yields no capture, and a fake client that denies screenshots and
 * returns an empty focus yields a failed capture with no artifacts.
 */
package soltenix.platform.macos.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltenix.core.trace.TraceArtifactWriter;
import soltenix.core.trace.TraceCaptureContext;
import soltenix.core.trace.TraceCaptureResult;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.Task;
import soltenix.platform.macos.automation.MacosAutomationClient;
import soltenix.platform.macos.automation.MacosAutomationEventListener;
import soltenix.platform.macos.automation.MacosAutomationException;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;
import soltenix.platform.macos.trace.MacosTraceEvidenceAdapter.CaptureAdmission;

class MacosTraceEvidenceAdapterTest {
    /**
     * Built with unrestricted admission, so the tests using it are not held back by capture
     * admission.
     */
    private final MacosTraceEvidenceAdapter adapter = new MacosTraceEvidenceAdapter(CaptureAdmission.unrestricted());

    @AfterAll
    static void close() {
        MacosAutomationProviderManager.getInstance().close();
    }

    private static TraceCaptureContext clickContext(Path directory) {
        // The ${app} bundle id is filled from the variable map passed to the context below.
        Map<String, Object> selector = Map.of("version", 1, "platform", "macos", "bundleId", "${app}",
                "window", Map.of("role", "AXWindow", "siblingIndex", 0),
                "path", List.of(Map.of("role", "AXButton", "index", 0)));
        Step step = new Step(new Operation("mac.element.click", Map.of("selector", selector)), "steps[0]");
        // The step index 7 and the after_step phase are handed to the adapter along with the
        // resolved variables.
        return new TraceCaptureContext(new TraceArtifactWriter(directory), step, new Task("task-1"), Map.of(),
                Map.of("app", "com.example.TextEdit"), 7, "after_step");
    }

    @Test
    void clickStepStoresMarkedScreenshotAndFocusedElement(@TempDir Path directory) throws Exception {
        TraceCaptureResult result = adapter.captureAfterStep(clickContext(directory));

        assertEquals("captured", result.getMetadata().get("captureStatus"));
        assertEquals("drawn", result.getMetadata().get("elementMarker"));
        // With a store, the screenshot is the first artifact and the focused-element file the
        // second.
        Map<String, Object> screenshot = result.getArtifacts().get(0);
        assertEquals("image/png", screenshot.get("contentType"));
        BufferedImage image = ImageIO.read(Path.of((String) screenshot.get("path")).toFile());
        // The image width is 640 pixels.
        assertEquals(640, image.getWidth());
        // The Save button at (640, 92) in a window at (100, 80) is boxed at (540, 12).
        assertEquals(0xFF0000, image.getRGB(540, 12) & 0xFFFFFF);
        String focused = Files.readString(Path.of((String) result.getArtifacts().get(1).get("path")));
        assertTrue(focused.contains("AXTextArea"), focused);
    }

    @Test
    void nonMacStepIsNotApplicable(@TempDir Path directory) {
        Step step = new Step(new Operation("web.click", Map.of()), "steps[0]");
        TraceCaptureResult result = adapter.captureAfterStep(new TraceCaptureContext(
                new TraceArtifactWriter(directory), step, new Task("task-1"), Map.of(), Map.of(), 1, "after_step"));
        assertEquals("not_applicable", result.getMetadata().get("captureStatus"));
        assertTrue(result.getArtifacts().isEmpty());
    }

    @Test
    void withoutStoreTheScreenshotIsSkippedAndTheFocusInlined() {
        // A null directory means no artifact store, so only the focus description can be kept,
        // inline.
        TraceCaptureResult result = adapter.captureAfterStep(clickContext(null));
        assertEquals("skipped_no_artifact_store", result.getMetadata().get("screenshotStatus"));
        Map<String, Object> focused = result.getArtifacts().get(0);
        assertEquals("inline", focused.get("storage"));
        assertTrue(((String) focused.get("inlineText")).contains("AXTextArea"));
    }

    @Test
    void deniedScreenRecordingAndEmptyFocusCaptureNothing(@TempDir Path directory) {
        // window.get returns only a window id, element.inspectFocus an empty object, and every
        // other method fails with permission_denied.
        MacosAutomationClient helper = new MacosAutomationClient() {
            @Override
            public JSONObject invoke(String method, JSONObject parameters, Duration timeout) {
                switch (method) {
                    case "window.get":
                        return new JSONObject().put("window", new JSONObject().put("windowId", "4101"));
                    case "element.inspectFocus":
                        return new JSONObject();
                    default:
                        throw new MacosAutomationException("permission_denied", method + " denied");
                }
            }
            @Override public void addEventListener(MacosAutomationEventListener listener) {}
            @Override public void removeEventListener(MacosAutomationEventListener listener) {}
            @Override public boolean isOpen() { return true; }
            @Override public void close() {}
        };
        // This adapter is given a supplier returning the fake client instead of the shared
        // manager's helper.
        TraceCaptureResult result = new MacosTraceEvidenceAdapter(() -> helper, null)
                .captureAfterStep(clickContext(directory));

        assertEquals("skipped_screen_recording_permission", result.getMetadata().get("screenshotStatus"));
        // An empty focus result is reported as empty rather than stored.
        assertEquals("empty", result.getMetadata().get("axStatus"));
        // With both the screenshot and the focus description missing, the capture as a whole is
        // reported as failed.
        assertEquals("failed", result.getMetadata().get("captureStatus"));
        assertTrue(result.getArtifacts().isEmpty());
    }
}
