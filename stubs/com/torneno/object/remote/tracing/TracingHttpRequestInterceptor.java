// Stand-in for the platform's TracingHttpRequestInterceptor: puts the trace headers on each request.
package com.torneno.object.remote.tracing;

import com.torneno.tracing.SafeTracer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class TracingHttpRequestInterceptor implements HttpRequestInterceptor {
    private final SafeTracer safeTracer;

    public TracingHttpRequestInterceptor(SafeTracer safeTracer) {
        this.safeTracer = safeTracer;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        safeTracer.inject(request, HttpRequest::setHeader);
    }
}
