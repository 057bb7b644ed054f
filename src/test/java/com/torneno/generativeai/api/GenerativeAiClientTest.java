/*
 * Checks GenerativeAiClient as GenerativeAiSpringConfig builds it, with a MockWebServer registered
 * as the "aiSkill" remote service. The tests cover the request target, the region header, the
 * scopes in the bearer JWT, JSON bodies, traceparent propagation, proxy routing, retries, a
 * service re-registered between calls, and how failures reach the caller. start() registers the
 * server and builds the client, and stop() closes the server. Each takeRequest() consumes the next
 * recorded request in arrival order, so the assertions must follow the order of the calls.
 */
package com.torneno.generativeai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.torneno.generativeai.GenerativeAiSpringConfig;
import com.torneno.generativeai.models.ResponseWrapper;
import com.torneno.object.remote.RemoteJwtSupplier;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.aiskill.AiSkill;
import com.torneno.tracing.SafeTracer;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.QueueDispatcher;
import mockwebserver3.RecordedRequest;
import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class GenerativeAiClientTest {
    /**
     * Used both to sign tokens (RemoteJwtSupplier bean) and to verify them in scopes();
     * verification passes only while both sides use this same value.
     */
    private static final String SECRET = "test-secret";
    /**
     * A new server per test, because JUnit Jupiter creates a new test instance for each test
     * method by default.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The context's RemoteRegistry bean hands out this very object, so a test that re-registers
     * "aiSkill" here changes where an already built client sends its next request.
     */
    private final RemoteRegistry registry = new RemoteRegistry();
    // A span processor makes the SDK start real spans; they are exported nowhere.
    private final SdkTracerProvider tracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(SpanExporter.composite()))
            .build();
    private GenerativeAiClient client;

    @BeforeEach
    void start() throws IOException {
        // Answers 200 with "{}" whenever nothing else is enqueued.
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse.Builder().body("{}").build());
        server.start();
        // Base path "/ai", so a call for "/chat" should arrive with target "/ai/chat".
        registry.register("aiSkill", new AiSkill(server.url("/ai").toString(), "eu-west-1"));
        client = client(null);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /** Builds the client as a caller does: GenerativeAiSpringConfig in a context with the platform beans. */
    private GenerativeAiClient client(HttpRoutePlanner routePlanner) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(RemoteRegistry.class, () -> registry);
        context.registerBean(RemoteJwtSupplier.class, () -> new RemoteJwtSupplier(SECRET));
        // Built on the same tracerProvider the test uses to start spans, so a span made current in
        // a test is the one the W3C propagator writes into traceparent.
        context.registerBean(SafeTracer.class, () -> new SafeTracer(OpenTelemetrySdk.builder()
                .setTracerProvider(tracerProvider)
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .build()));
        if (routePlanner != null) {
            context.registerBean(HttpRoutePlanner.class, () -> routePlanner);
        }
        context.register(GenerativeAiSpringConfig.class);
        // Refresh creates the beans, so every registerBean and register call must come before it.
        context.refresh();
        return context.getBean(GenerativeAiClient.class);
    }

    /**
     * Enqueued responses are served first in, first out, ahead of the fail-fast default.
     */
    private void respond(int code, String body) {
        server.enqueue(new MockResponse.Builder().code(code).body(body).build());
    }

    /**
     * Fails the test if the token's HMAC256 signature does not match SECRET (verify throws).
     * Returns the "scope" array claim, for example ["admin"] for the GET at 124.
     */
    private static List<String> scopes(RecordedRequest request) {
        String authorization = request.getHeaders().get("Authorization");
        assertTrue(authorization.startsWith("Bearer "));
        return JWT.require(Algorithm.HMAC256(SECRET)).build()
                .verify(authorization.substring("Bearer ".length()))
                .getClaim("scope").asList(String.class);
    }

    /**
     * Also expects scope "user". The POST and PATCH calls in the test pass no scope, so this
     * checks the scope those overloads send by default.
     */
    private void assertJsonBody(String method, String json) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals("application/json", request.getHeaders().get("Content-Type"));
        assertEquals(json, request.getBody().utf8());
        assertEquals(List.of("user"), scopes(request));
    }

    @Test
    void springConfigTracesRequestsAndUsesTheRoutePlanner() throws Exception {
        // The expected header is "00-<trace id>-<span id>-<flags>", the W3C format, taken from
        // this span while it is current.
        Span span = tracerProvider.get("test").spanBuilder("call").startSpan();
        try (Scope ignored = span.makeCurrent()) {
            client.executeGetRequest("/traced", "user");
        }
        SpanContext spanContext = span.getSpanContext();
        assertEquals("00-" + spanContext.getTraceId() + "-" + spanContext.getSpanId() + "-"
                + spanContext.getTraceFlags().asHex(), server.takeRequest().getHeaders().get("traceparent"));

        // A host under the reserved ".invalid" domain cannot resolve. The request can only reach
        // the mock server through the proxy route planner, and a proxy receives the absolute URI
        // as its target.
        registry.register("aiSkill", new AiSkill("http://aiskill.invalid/ai", "eu-west-1"));
        // A new client is needed because the route planner is wired in when the context is
        // refreshed.
        client(new DefaultProxyRoutePlanner(new HttpHost(server.getHostName(), server.getPort())))
                .executeGetRequest("/proxied", "user");
        assertEquals("http://aiskill.invalid/ai/proxied", server.takeRequest().getTarget());
    }

    @Test
    void getSendsRegionAndBearerTokenAndWrapsTheAnswer() throws Exception {
        respond(200, "{\"answer\":\"hi\"}");
        ResponseWrapper response = client.executeGetRequest("/chat", "admin");
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // "/ai" comes from the URL registered in start(), and "/chat" from the call.
        assertEquals("/ai/chat", request.getTarget());
        assertEquals("eu-west-1", request.getHeaders().get("X-Bedrock-Region"));
        assertEquals(List.of("admin"), scopes(request));
        assertFalse(response.hasError());
        assertEquals(200, response.getStatusCode());
        assertEquals("hi", response.getSuccessResponse(Map.class).get("answer"));

        client.executeGetRequest("/chat", Map.of("X-Bedrock-Region", "us-east-1"), "user");
        // A single value shows that the caller's header replaces the registered region instead of
        // being sent next to it.
        assertEquals(List.of("us-east-1"), server.takeRequest().getHeaders().values("X-Bedrock-Region"));
    }

    @Test
    void postPatchAndDeleteSendTheDtoAsJson() throws Exception {
        Map<String, String> dto = Map.of("prompt", "hello");
        // This overload takes no scope, and assertJsonBody expects "user".
        client.executePostRequest(dto, "/complete");
        assertJsonBody("POST", "{\"prompt\":\"hello\"}");
        client.executePostRequest(dto, Map.of(), "/complete");
        assertJsonBody("POST", "{\"prompt\":\"hello\"}");
        client.executePatchRequest(dto, "/items/7");
        assertJsonBody("PATCH", "{\"prompt\":\"hello\"}");
        client.executeDeleteRequest(dto, Map.of(), "/items/7", "user");
        assertJsonBody("DELETE", "{\"prompt\":\"hello\"}");

        client.executeDeleteRequest("/items/7", Map.of(), "user");
        RecordedRequest withoutDto = server.takeRequest();
        assertEquals("DELETE", withoutDto.getMethod());
        // With no DTO, the DELETE carries no body at all.
        assertEquals(0, withoutDto.getBodySize());
    }

    @Test
    void retriesAuthAndServerErrorsUpToMaxTries() throws Exception {
        respond(503, "{}");
        respond(401, "{}");
        // 503, then 401, then the default 200. Both kinds of error are retried, and with maxTries
        // 3 the third attempt succeeds.
        assertEquals(200, client.executeGetRequest("/chat", Map.of(), "user", 3).getStatusCode());
        assertEquals(3, server.getRequestCount());

        respond(500, "{\"error\":\"down\"}");
        respond(500, "{\"error\":\"down\"}");
        ResponseWrapper failure = client.executeGetRequest("/chat", Map.of(), "user", 2);
        // The count runs on from 3: with maxTries 2, both 500s are sent, giving 5.
        assertEquals(5, server.getRequestCount());
        // Once the tries are used up, the last error comes back as a wrapper instead of being
        // thrown.
        assertEquals(500, failure.getStatusCode());
        assertTrue(failure.hasError());
        assertEquals("down", failure.getErrorResponse(Map.class).get("error"));

        // An interrupt during the backoff sleep stays set for the caller.
        respond(500, "{}");
        // With the flag already set, the backoff sleep after the 500 throws at once. This only
        // happens if the overload without maxTries allows more than one try.
        Thread.currentThread().interrupt();
        RuntimeException interrupted = assertThrows(RuntimeException.class, () -> client.executeGetRequest("/chat", "user"));
        assertInstanceOf(InterruptedException.class, interrupted.getCause());
        // Thread.interrupted() also clears the flag, so the thread does not stay interrupted after
        // this test.
        assertTrue(Thread.interrupted());
    }

    @Test
    void nextRequestGoesToTheNewlyRegisteredAiSkill() throws Exception {
        try (MockWebServer other = new MockWebServer()) {
            other.start();
            other.enqueue(new MockResponse.Builder().body("{}").build());
            registry.register("aiSkill", new AiSkill(other.url("/v2").toString(), "us-east-1"));
            // The same client, not rebuilt, reaches the other server, so the service is looked up
            // on each request and not only once.
            client.executeGetRequest("/chat", "user");
            RecordedRequest request = other.takeRequest();
            assertEquals("/v2/chat", request.getTarget());
            assertEquals("us-east-1", request.getHeaders().get("X-Bedrock-Region"));
        }
    }

    @Test
    void failuresReachTheCaller() throws Exception {
        client.close();
        // A closed client refuses further calls with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> client.executeGetRequest("/chat", "user"));

        server.close();
        // The registry still points at the server just closed, so the new client's connection
        // fails and the IOException comes back as the cause.
        RuntimeException notListening = assertThrows(RuntimeException.class,
                () -> client(null).executeGetRequest("/chat", "user"));
        assertInstanceOf(IOException.class, notListening.getCause());
    }
}
