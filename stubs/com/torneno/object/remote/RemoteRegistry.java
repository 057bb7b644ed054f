// Stand-in for the platform's RemoteRegistry: remote services by name.
package com.torneno.object.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteRegistry {
    private final Map<String, Object> remoteServices = new ConcurrentHashMap<>();

    public Object getRemoteService(String name) {
        return remoteServices.get(name);
    }

    /**
     * Puts or replaces the service under that name; the next lookup returns it.
     */
    public void register(String name, Object remoteService) {
        remoteServices.put(name, remoteService);
    }
}
