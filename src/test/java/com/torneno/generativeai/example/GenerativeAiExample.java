/*
 * Runs GenerativeAiClient against the AI skill echo service, wired the same way as in the test: a
 * RemoteRegistry entry for the service's URL, a RemoteJwtSupplier and a SafeTracer go into a
 * Spring context with GenerativeAiSpringConfig. All four calls run while one span is current, so
 * each request should carry a traceparent. The echo service reports what it received: the method,
 * path, region, Authorization, traceparent and body.
 */
package com.torneno.generativeai.example;

import com.torneno.generativeai.GenerativeAiSpringConfig;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.generativeai.models.ResponseWrapper;
import com.torneno.object.remote.RemoteJwtSupplier;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.aiskill.AiSkill;
import com.torneno.object.remote.aiskill.AiSkillEchoService;
import com.torneno.tracing.SafeTracer;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Sends a GET, POST, PATCH and DELETE to the stand-in AI skill service and prints each answer.
 */
public class GenerativeAiExample {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, and getUrl() reads back the one it chose.
        AiSkillEchoService service = new AiSkillEchoService(0);
        RemoteRegistry remoteRegistry = new RemoteRegistry();
        remoteRegistry.register("aiSkill", new AiSkill(service.getUrl(), "eu-west-1"));
        // A span processor makes the SDK start real spans; they are exported nowhere.
        OpenTelemetrySdk openTelemetry = OpenTelemetrySdk.builder()
                .setTracerProvider(SdkTracerProvider.builder()
                        .addSpanProcessor(SimpleSpanProcessor.create(SpanExporter.composite()))
                        .build())
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .build();

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(RemoteRegistry.class, () -> remoteRegistry);
        // The echo service checks no token, so any secret works here.
        context.registerBean(RemoteJwtSupplier.class, () -> new RemoteJwtSupplier("example-secret"));
        context.registerBean(SafeTracer.class, () -> new SafeTracer(openTelemetry));
        context.register(GenerativeAiSpringConfig.class);
        // Refresh only after every bean is registered.
        context.refresh();
        GenerativeAiClient client = context.getBean(GenerativeAiClient.class);

        Map<String, String> dto = Map.of("prompt", "Say hello");
        // Made current so that the tracing set up by the config can inject this span's context
        // into each request.
        Span span = openTelemetry.getTracer("example").spanBuilder("example").startSpan();
        try (Scope ignored = span.makeCurrent()) {
            print(client.executeGetRequest("/skills", "user"));
            print(client.executePostRequest(dto, Map.of(), "/chat", "user"));
            // This overload takes no scope.
            print(client.executePatchRequest(dto, "/chat/1"));
            print(client.executeDeleteRequest(dto, Map.of(), "/chat/1", "user"));
        } finally {
            span.end();
            client.close();
            service.stop();
        }
    }

    private static void print(ResponseWrapper response) {
        // The entity is printed as the client returns it, with no parsing into a type.
        System.out.println(response.getStatusCode() + " " + response.getResponseEntity());
    }
}
