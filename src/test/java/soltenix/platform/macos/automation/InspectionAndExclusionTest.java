/*
 * Exercises two facades over the helper's modelled desktop. Capture exclusions are registered
 * under an owner id, checked, and cleared, after which checking that owner fails. Live inspection
 * lists windows in order, leaving out the minimized one, hiding the secure window's title while
 * keeping its ordinal, and then builds an element tree from the first window's locator.
 */
package soltenix.platform.macos.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Capture exclusions and live inspection on the stand-in's desktop model. */
class InspectionAndExclusionTest {
    @AfterAll
    static void close() {
        // Both facades run on the shared manager's helper, so it is closed once all tests here
        // have run.
        MacosAutomationProviderManager.getInstance().close();
    }

    @Test
    void exclusionsAreKeptPerOwnerGeneration() {
        MacosCaptureExclusionClient exclusions = new MacosCaptureExclusionClient();
        assertTrue(exclusions.isSupported());
        exclusions.replace("owner-1", ProcessHandle.current().pid(), Instant.now(),
                List.of(new MacosCaptureExclusionClient.Window(1, "g1", 4101, "overlay")));
        // verify only passes while a registration for this owner exists; after clear the same call
        // throws.
        exclusions.verify("owner-1");
        exclusions.clear("owner-1");
        assertThrows(MacosAutomationException.class, () -> exclusions.verify("owner-1"));
    }

    @Test
    void windowsSkipMinimizedAndRedactSecureTitles() {
        MacosLiveInspection inspection = new MacosLiveInspection();
        // An empty reason means inspection is available; the calls below depend on it.
        assertEquals("", inspection.unavailableReason());

        JSONArray windows = inspection.windows();
        assertEquals(3, windows.length());
        assertEquals("Notes.txt", windows.getJSONObject(0).getString("name"));
        JSONObject secure = windows.getJSONObject(1);
        assertEquals("<redacted>", secure.getString("name"));
        JSONObject secureWindow = secure.getJSONObject("locator").getJSONObject("window");
        assertFalse(secureWindow.has("title"));
        // The minimized Draft.txt at ordinal 1 is skipped, so the secure window keeps its own ordinal.
        assertEquals(2, secureWindow.getInt("siblingIndex"));
        assertEquals("Calculator", windows.getJSONObject(2).getString("processName"));

        // Called with the first window's own locator and the arguments 1 and 50; the root then
        // holds two children and the result is flagged as truncated.
        JSONObject tree = inspection.tree(windows.getJSONObject(0).getJSONObject("locator"), 1, 50, false, false);
        assertEquals(2, tree.getJSONObject("root").getJSONArray("children").length());
        assertTrue(tree.getBoolean("truncated"));
    }
}
