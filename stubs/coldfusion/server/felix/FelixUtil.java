/*
 * Stand-in for the host server's FelixUtil: starts a bundle's service and registers it with the
 * framework, and stops and unregisters it again.
 */
package coldfusion.server.felix;

import coldfusion.server.Service;
import coldfusion.server.ServiceException;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {

    public static ServiceRegistration startBundle(BundleContext context, String name, String serviceClass, Service service,
                                                  Dictionary<String, ?> props) {
        try {
            service.start();
        } catch (ServiceException e) {
            throw new IllegalStateException("The " + name + " service did not start", e);
        }
        return context.registerService(serviceClass, service, props);
    }

    public static void stopBundle(String name, BundleContext context, ServiceRegistration registration) {
        try {
            ((Service) context.getService(registration.getReference())).stop();
        } catch (ServiceException e) {
            throw new IllegalStateException("The " + name + " service did not stop", e);
        } finally {
            context.ungetService(registration.getReference());
            registration.unregister();
        }
    }
}
