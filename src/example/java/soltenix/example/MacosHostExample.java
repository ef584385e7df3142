/*
 * Does the host program's part for this module, and no more: finds the runtime provider, starts
 * the helper, and runs each job once against it. Takes the trace directory as its argument.
 */
package soltenix.example;

import soltenix.core.service.PlatformTemplateService;
import soltenix.core.trace.TraceArtifactWriter;
import soltenix.core.trace.TraceCaptureContext;
import soltenix.core.trace.TraceCaptureResult;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.Task;
import soltenix.platform.jvm.JvmPlatformRuntimeProvider;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;
import soltenix.platform.macos.automation.MacosCaptureExclusionClient;
import soltenix.platform.macos.automation.MacosLiveInspection;
import soltenix.platform.macos.runtime.MacosInteractiveOperations;
import soltenix.platform.macos.trace.MacosTraceEvidenceAdapter;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.json.JSONArray;

public final class MacosHostExample {
    private MacosHostExample() {}

    public static void main(String[] args) {
        // ServiceLoader iterates every provider registered on the class path, and each one gets
        // its own template service; with no provider registered the loop body never runs and the
        // program goes on to the helper.
        for (JvmPlatformRuntimeProvider provider : ServiceLoader.load(JvmPlatformRuntimeProvider.class)) {
            PlatformTemplateService templates = provider.createTemplateService();
            System.out.println("provider: " + provider.getPlatformId() + " / " + provider.getDisplayName());
            System.out.println("templates: " + templates.getTemplatesRoot() + ", applications: " + templates.getApplicationsRoot());
            System.out.println("variables: " + provider.platformVariables());
        }
        // The manager is taken before the try so that the finally block closes it whichever later
        // step throws.
        MacosAutomationProviderManager manager = MacosAutomationProviderManager.getInstance();
        try {
            System.out.println("health: " + manager.health());

            MacosCaptureExclusionClient exclusions = new MacosCaptureExclusionClient();
            System.out.println("capture exclusions supported: " + exclusions.isSupported());
            // The same owner key "owner-1" ties the three calls together, and they run in the
            // order replace, verify, clear; the owner is given as this process's pid and the
            // current instant.
            exclusions.replace("owner-1", ProcessHandle.current().pid(), Instant.now(), List.of(
                    new MacosCaptureExclusionClient.Window(1, "g1", 4101, "overlay"),
                    new MacosCaptureExclusionClient.Window(2, "g1", 5201, "panel")));
            exclusions.verify("owner-1");
            exclusions.clear("owner-1");
            System.out.println("capture exclusions: replaced, verified and cleared");

            MacosLiveInspection inspection = new MacosLiveInspection();
            System.out.println("live inspection unavailable reason: '" + inspection.unavailableReason() + "'");
            // getJSONObject(0) throws JSONException when the list of windows is empty or its first
            // entry has no "locator" object, and the finally block then still closes the manager.
            JSONArray windows = inspection.windows();
            System.out.println("windows: " + windows.toString(2));
            System.out.println("tree: " + inspection.tree(windows.getJSONObject(0).getJSONObject("locator"), 3, 50, false, false).toString(2));

            System.out.println("operation types: " + MacosInteractiveOperations.operationTypes());
            // The probe is started and then waited for with a 20-second bound; the readiness flag
            // and code are only printed, and nothing below depends on them.
            MacosInteractiveOperations.Availability availability = MacosInteractiveOperations.awaitProbe(
                    MacosInteractiveOperations.startProbe(), Duration.ofSeconds(20));
            System.out.println("probe: ready=" + availability.isReady() + " code=" + availability.getCode());

            // The ${app} placeholder matches the "app" entry of the context variables below;
            // Operation.resolveParametersDeep would turn it into "com.example.TextEdit" and would
            // throw IllegalArgumentException if that entry were missing.
            Map<String, Object> selector = Map.of("version", 1, "platform", "macos", "bundleId", "${app}",
                    "window", Map.of("role", "AXWindow", "siblingIndex", 0),
                    "path", List.of(Map.of("role", "AXButton", "index", 0)));
            Step step = new Step(new Operation("mac.element.click", Map.of("selector", selector)), "steps[0]");
            // Without a program argument the writer gets a null directory, so its isAvailable is
            // false and any attempt to write an artifact throws IllegalStateException; the step is
            // given global sequence 1, phase "after_step" and empty result data.
            TraceCaptureContext context = new TraceCaptureContext(
                    new TraceArtifactWriter(args.length > 0 ? Path.of(args[0]) : null), step, new Task("task-1"),
                    Map.of(), Map.of("app", "com.example.TextEdit"), 1, "after_step");
            TraceCaptureResult result = new MacosTraceEvidenceAdapter(MacosTraceEvidenceAdapter.CaptureAdmission.unrestricted())
                    .captureAfterStep(context);
            System.out.println("trace metadata: " + result.getMetadata());
            System.out.println("trace warnings: " + result.getWarnings());
            System.out.println("trace artifacts: " + result.getArtifacts());
        } finally {
            // Runs on success and on failure alike, so "closed" is printed only after close
            // returns.
            manager.close();
            System.out.println("closed");
        }
    }
}
