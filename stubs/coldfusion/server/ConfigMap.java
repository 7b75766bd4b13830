/*
 * Stand-in for the host server's ConfigMap: a service's settings, kept as a map.
 */
package coldfusion.server;

import java.util.HashMap;

public class ConfigMap extends HashMap {

    private static final long serialVersionUID = 1L;

    private transient Service service;
    private transient String name;
    private transient ConfigMapListener listener;

    /** Ties the map to the service that owns it, under the given name. */
    public void init(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public void setConfigMapListener(ConfigMapListener listener) {
        this.listener = listener;
    }
}
