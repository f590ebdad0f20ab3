// Stand-in for the Bukkit API: the server's register of service providers, such as an economy.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {

    private final Map<Class<?>, Object> providers = new HashMap<>();

    public <T> void register(Class<T> service, T provider) {
        providers.put(service, provider);
    }

    /** The registered provider, or null when there is none. */
    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
