/*
 * Reads accessibility data from the automation helper and refuses any method outside a fixed
 * read-only set. unavailableReason probes capabilities and returns a user-facing message, or an
 * empty string when both checks pass. windows lists capture targets and then probes each
 * application's windows by sibling index through window.get. It builds a locator for each window
 * that tree can later take as its selector. Every call goes through the private invoke, which
 * enforces the allow-list and serializes tree reads per client. It invalidates the provider's
 * client on qualifying failures only when the caller bound no client.
 */
package soltenix.platform.macos.automation;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bounded, read-only macOS accessibility inspection.
 */
public final class MacosLiveInspection {
    private static final String TREE = "element.tree";
    private static final String SECURE_ROLE = "AXSecureTextField";
    private static final String TITLE_PLACEHOLDER = "<redacted>";
    private static final int MAX_WINDOWS = 200;
    private static final Set<String> READ_METHODS = Set.of(
            "capabilities", "capture.targets", "window.get", TREE);
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private final MacosAutomationProviderManager provider = MacosAutomationProviderManager.getInstance();

    public String unavailableReason() {
        try {
            JSONObject capabilities = invoke("capabilities", new JSONObject());
            JSONArray methods = capabilities.optJSONArray("methods");
            // The helper must list element.tree among its methods; a helper without it gets a
            // restart hint rather than a permissions hint.
            if (methods == null || !methods.toList().contains(TREE)) {
                return "The running macOS automation helper has no live inspection. Restart SolteNix to update it.";
            }
            JSONObject permissions = capabilities.optJSONObject("permissions");
            if (permissions == null || !"granted".equals(permissions.optString("accessibility"))) {
                return "Allow SolteNix in System Settings > Privacy & Security > Accessibility.";
            }
            // An empty string signals that both the method check and the accessibility permission
            // check passed.
            return "";
        } catch (RuntimeException failure) {
            Log.warn("MacosLiveInspection", "macOS live inspection unavailable: %s",
                    FailureDiagnostics.describe(failure));
            return "The macOS automation helper is unavailable.";
        }
    }

    public JSONArray windows() {
        return windows(null);
    }

    public JSONArray windows(MacosAutomationClient boundClient) {
        JSONArray targets = invoke(boundClient, "capture.targets", new JSONObject()
                .put("includePreview", false)).getJSONArray("applications");
        JSONArray result = new JSONArray();
        // Both loops stop once MAX_WINDOWS (200) windows have been collected in total across all
        // applications, not per application.
        for (int index = 0; index < targets.length() && result.length() < MAX_WINDOWS; index++) {
            JSONObject target = targets.getJSONObject(index);
            JSONObject application = target.optJSONObject("selector");
            if (application == null) {
                continue;
            }
            int visible = 0;
            // ordinal counts probed sibling positions and visible counts kept windows. A minimized
            // window uses an ordinal but no visible slot. Example: windowCount 2 with window 0
            // minimized probes ordinals 0, 1 and 2 and keeps 1 and 2.
            for (int ordinal = 0; ordinal < MAX_WINDOWS
                    && visible < target.getInt("windowCount")
                    && result.length() < MAX_WINDOWS; ordinal++) {
                // The selector is copied through its JSON text, so adding the window condition
                // leaves the target's selector untouched for the next ordinal.
                JSONObject locator = new JSONObject(application.toString())
                        .put("window", new JSONObject().put("role", "AXWindow")
                                .put("siblingIndex", ordinal));
                JSONObject window;
                try {
                    window = invoke(boundClient, "window.get", new JSONObject()
                            .put("selector", locator)).getJSONObject("window");
                } catch (MacosAutomationException failure) {
                    // These three codes end probing for the current application only and move on
                    // to the next one; any other helper error aborts the whole listing.
                    if (Set.of("target_app_not_running", "window_not_found", "ax_timeout")
                            .contains(failure.getCode())) {
                        Log.warn("MacosLiveInspection", "Skipping unavailable macOS window: %s",
                                FailureDiagnostics.describe(failure));
                        break;
                    }
                    throw failure;
                }
                if (window.optBoolean("minimized")) {
                    continue;
                }
                result.put(inspectedWindow(window, locator, target.getString("label")));
                visible++;
            }
        }
        return result;
    }

    /**
     * Treats a window as secure if the helper flags it or if its role or subrole is
     * AXSecureTextField; an absent subrole falls back to the role.
     */
    static JSONObject inspectedWindow(JSONObject window, JSONObject locator, String processName) {
        String role = window.getString("role");
        String subrole = window.optString("subrole", role);
        boolean secure = window.optBoolean("isSecure") || SECURE_ROLE.equals(role)
            || SECURE_ROLE.equals(subrole);
        String name = secure ? TITLE_PLACEHOLDER : window.getString("title");
        // condition is the locator's nested window object, so putting or removing the title here
        // changes the locator returned in the result.
        JSONObject condition = locator.getJSONObject("window");
        if (secure) {
            condition.remove("title");
        } else {
            condition.put("title", name);
        }
        return new JSONObject().put("name", name).put("className", subrole).put("controlType", role)
                .put("processName", processName).put("windowState", "normal").put("locator", locator);
    }

    public JSONObject tree(JSONObject locator, int maxDepth, int maxNodes, boolean includeOffscreen,
            boolean strict) {
        // The locator is required, while depth, node and flag values pass through to the helper
        // unchanged.
        return invoke(TREE, new JSONObject().put("selector", Objects.requireNonNull(locator, "locator"))
                .put("maxDepth", maxDepth).put("maxNodes", maxNodes)
                .put("includeOffscreen", includeOffscreen).put("strict", strict));
    }

    private JSONObject invoke(String method, JSONObject parameters) {
        return invoke(null, method, parameters);
    }

    private JSONObject invoke(MacosAutomationClient boundClient, String method, JSONObject parameters) {
        // The allow-list check runs before a client is obtained, so a disallowed method fails
        // without contacting the helper.
        if (!READ_METHODS.contains(method)) {
            throw new IllegalArgumentException("Live inspection may not call " + method);
        }
        MacosAutomationClient client = boundClient == null ? provider.getClient() : boundClient;
        try {
            // Methods other than element.tree take no lock and may run concurrently on the same
            // client.
            if (!TREE.equals(method)) {
                return client.invoke(method, parameters, TIMEOUT);
            }
            // Tree reads are serialized per client.
            synchronized (client) {
                return client.invoke(method, parameters, TIMEOUT);
            }
        } catch (MacosAutomationException failure) {
            // Only a client taken from the provider is invalidated; a caller-bound client is left
            // alone and its failure is just rethrown.
            if (boundClient == null
                    && MacosAutomationProviderManager.shouldInvalidate(client, failure)) {
                provider.invalidate(client);
            }
            throw failure;
        }
    }
}
