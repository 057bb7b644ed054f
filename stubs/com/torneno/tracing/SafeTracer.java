// Stand-in for the platform's SafeTracer: tracing calls that log instead of throwing.
package com.torneno.tracing;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapSetter;

import org.apache.log4j.Logger;

public class SafeTracer {
    private static final Logger LOG = Logger.getLogger(SafeTracer.class);
    private final OpenTelemetry openTelemetry;

    public SafeTracer(OpenTelemetry openTelemetry) {
        this.openTelemetry = openTelemetry;
    }

    /**
     * Writes the current trace context into the carrier through the configured propagators.
     */
    public <C> void inject(C carrier, TextMapSetter<C> setter) {
        try {
            openTelemetry.getPropagators().getTextMapPropagator().inject(Context.current(), carrier, setter);
        } catch (RuntimeException e) {
            LOG.warn("Could not inject the trace context", e);
        }
    }
}
