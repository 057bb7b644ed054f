// Stand-in for the platform's AiSkill: the AI skill service as the remote registry describes it.
package com.torneno.object.remote.aiskill;

public class AiSkill {
    private final String systemToSystemUrl;
    private final String bedrockRegion;

    public AiSkill(String systemToSystemUrl, String bedrockRegion) {
        this.systemToSystemUrl = systemToSystemUrl;
        this.bedrockRegion = bedrockRegion;
    }

    public String getSystemToSystemUrl() {
        return systemToSystemUrl;
    }

    public String getBedrockRegion() {
        return bedrockRegion;
    }
}
