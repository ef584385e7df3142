/*
 * Contract for a connection to the automation helper: timed JSON method calls, event listener
 * registration and an open state that ends with close.
 */
package soltenix.platform.macos.automation;

import java.time.Duration;

import org.json.JSONObject;

public interface MacosAutomationClient extends AutoCloseable
{
    JSONObject invoke(String method, JSONObject parameters, Duration timeout);

    default JSONObject invoke(String method, JSONObject parameters)
    {
        // Calls that give no timeout wait up to 30 seconds.
        return invoke(method, parameters, Duration.ofSeconds(30));
    }

    void addEventListener(MacosAutomationEventListener listener);

    void removeEventListener(MacosAutomationEventListener listener);

    boolean isOpen();

    @Override
    void close();
}
