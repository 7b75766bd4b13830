package coldfusion.graph.osgi;

import coldfusion.server.GraphingService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.FelixUtil;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/** This class implements the {@code BundleActivator} interface.
 *
 * @see org.osgi.framework.BundleActivator
 */
public class ChartActivator implements BundleActivator{

    /**
     * The service registration
     */
    private ServiceRegistration serviceReg;

    /**
     * The bundle name
     */
    private String bundleName = "chart";

    /**
     * Called when this bundle is started so the framework can perform the
     * bundle-specific activities necessary to start this bundle. This method
     * can be used to register services or to allocate any resources that this
     * bundle needs.
     *
     * @param context The execution context of the bundle being started.
     */
    @Override
    public void start(BundleContext context) {
        // The configuration path is the runtime lib directory joined with "neo-graphing.xml"; a
        // lib directory of "/opt/cf/lib" gives "/opt/cf/lib/neo-graphing.xml".
        File config = new File(ServiceFactory.getRuntimeService().getLibDir() + File.separator + "neo-graphing.xml");
        serviceReg = FelixUtil.startBundle(context, bundleName, GraphingService.class.getName(),
                new InteractiveGraphingServiceImpl(config), null);
    }

    /**
     * Called when this bundle is stopped so the framework can perform the
     * bundle-specific activities necessary to stop the bundle. In general, this
     * method should undo the work that the {@code BundleActivator.start} method started.
     *
     * @param context The execution context of the bundle being stopped.
     */
    @Override
    public void stop(BundleContext context) {
        // This relies on start having set serviceReg. The service is reset and the engines
        // released while the registration still exists, and only then is the bundle stopped.
        GraphingService graphingService = (GraphingService)context.getService(serviceReg.getReference());
        graphingService.reset();
        InteractiveGraphingServiceImpl.releaseEngines();
        FelixUtil.stopBundle(bundleName, context, serviceReg);
    }
}
