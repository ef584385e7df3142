/*
 * A platform's hook that collects trace evidence after each executed step.
 */
package soltenix.core.trace;

public interface TraceEvidenceAdapter {
    String getAdapterId();

    TraceCaptureResult captureAfterStep(TraceCaptureContext context);
}
