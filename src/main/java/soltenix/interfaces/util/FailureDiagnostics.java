/*
 * Turns a throwable and its chain of causes into one line of text for log messages.
 */
package soltenix.interfaces.util;

public final class FailureDiagnostics {
    private FailureDiagnostics() {}

    /** For example "MacosAutomationException: start failed <- IOException: refused". */
    public static String describe(Throwable failure) {
        if (failure == null) return "unknown failure";
        StringBuilder text = new StringBuilder();
        Throwable current = failure;
        // The depth cap guards against cause chains that loop back on themselves.
        for (int depth = 0; current != null && depth < 10; depth++) {
            if (depth > 0) text.append(" <- ");
            text.append(current.getClass().getSimpleName());
            if (current.getMessage() != null) text.append(": ").append(current.getMessage());
            current = current.getCause() == current ? null : current.getCause();
        }
        return text.toString();
    }
}
