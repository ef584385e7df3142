/*
 * Unchecked automation failure that carries a machine-readable code and optional JSON details
 * alongside the message; callers such as the provider manager decide retries and invalidation by
 * the code.
 */
package soltenix.platform.macos.automation;

import org.json.JSONObject;

public class MacosAutomationException extends RuntimeException
{
    private final String code;
    private final JSONObject details;

    public MacosAutomationException(String code, String message)
    {
        this(code, message, null, null);
    }

    public MacosAutomationException(String code, String message, Throwable cause)
    {
        this(code, message, null, cause);
    }

    public MacosAutomationException(String code, String message, JSONObject details)
    {
        this(code, message, details, null);
    }

    public MacosAutomationException(String code, String message, JSONObject details, Throwable cause)
    {
        super(message, cause);
        this.code = code;
        // Details are copied through their JSON text on the way in and again on the way out, so
        // later edits to the caller's object or to a returned copy never reach the stored details.
        this.details = details == null ? null : new JSONObject(details.toString());
    }

    public String getCode()
    {
        return code;
    }

    public JSONObject getDetails()
    {
        return details == null ? null : new JSONObject(details.toString());
    }
}
