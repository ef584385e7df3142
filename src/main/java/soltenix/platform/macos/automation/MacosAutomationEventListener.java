/*
 * Callback that receives a named event and its JSON payload.
 */
package soltenix.platform.macos.automation;

import org.json.JSONObject;

@FunctionalInterface
public interface MacosAutomationEventListener
{
    void onEvent(String event, JSONObject data);
}
