// Stand-in for the AI skill service: an HTTP server on the loopback that answers every request
// with 200 and a JSON echo of what it received.
package com.torneno.object.remote.aiskill;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AiSkillEchoService {
    private static final List<String> ECHOED_HEADERS = List.of("X-Bedrock-Region", "Authorization", "traceparent");
    private final HttpServer server;

    /**
     * Starts serving on the given port of the loopback, 0 for a free one.
     */
    public AiSkillEchoService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::echo);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void echo(HttpExchange exchange) throws IOException {
        Map<String, String> echo = new LinkedHashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("path", exchange.getRequestURI().toString());
        ECHOED_HEADERS.forEach(header -> echo.put(header, exchange.getRequestHeaders().getFirst(header)));
        echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] answer = new Gson().toJson(echo).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(answer);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
