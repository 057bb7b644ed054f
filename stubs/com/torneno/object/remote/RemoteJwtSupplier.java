// Stand-in for the platform's RemoteJwtSupplier: signs a short-lived JWT for a remote service.
package com.torneno.object.remote;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.object.remote.aiskill.AiSkill;

import java.time.Instant;

public class RemoteJwtSupplier {
    private static final long EXPIRY_SECONDS = 300;
    private final Algorithm algorithm;

    public RemoteJwtSupplier(String secret) {
        this.algorithm = Algorithm.HMAC256(secret);
    }

    public String getJwt(AiSkill aiSkill, String[] scopes, IaType iaType) {
        Instant now = Instant.now();
        return JWT.create()
                .withAudience(aiSkill.getSystemToSystemUrl())
                .withArrayClaim("scope", scopes)
                .withClaim("iaType", iaType.name())
                .withIssuedAt(now)
                .withExpiresAt(now.plusSeconds(EXPIRY_SECONDS))
                .sign(algorithm);
    }
}
