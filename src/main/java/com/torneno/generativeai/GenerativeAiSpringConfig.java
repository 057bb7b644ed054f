package com.torneno.generativeai;

import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.object.remote.RemoteJwtSupplier;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.tracing.TracingHttpRequestInterceptor;
import com.torneno.tracing.SafeTracer;

import java.util.Optional;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GenerativeAiSpringConfig {
    @Bean
    GenerativeAiClient generativeAiClient(
            RemoteJwtSupplier remoteJwtSupplier,
            RemoteRegistry remoteRegistry,
            SafeTracer safeTracer,
            Optional<HttpRoutePlanner> routePlanner
    ) {
        // All 50 pooled connections may go to one route, since every call targets the same
        // service; tracing runs before any other request interceptor.
        HttpClientBuilder builder = HttpClients.custom()
                .setMaxConnTotal(50)
                .setMaxConnPerRoute(50)
                .addInterceptorFirst(new TracingHttpRequestInterceptor(safeTracer));
        // Without a planner the builder keeps its default routing.
        routePlanner.ifPresent(builder::setRoutePlanner);

        return new GenerativeAiClient(
                builder.build(),
                remoteJwtSupplier,
                remoteRegistry
        );
    }
}
