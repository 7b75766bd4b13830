/*
 * Stand-in for the host server's ConfigMap: a service's settings, kept as a map.
 */
package coldfusion.server;

import java.util.HashMap;

public class ConfigMap extends HashMap {

    private static final long serialVersionUID = 1L;

    /** Ties the map to the service that owns it, under the given name; nothing here reads the tie. */
    public void init(Service service, String name) {
    }

    /** The host tells the listener of changes; nothing here changes the map on the host's behalf. */
    public void setConfigMapListener(ConfigMapListener listener) {
    }
}
