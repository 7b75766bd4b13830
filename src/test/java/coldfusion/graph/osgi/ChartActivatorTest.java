/*
 * Runs ChartActivator twice against one embedded Felix framework, checking that each start
 * registers a GraphingService set up from the copied settings that can render a chart, and that
 * each stop withdraws it again. A second start after a stop must therefore serve charts just as
 * the first did. The settings, the cache folder and the framework's own storage all sit under the
 * temp dir.
 */
package coldfusion.graph.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.GraphingService;

import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

class ChartActivatorTest {

    @Test
    void bundleServesChartsAgainAfterARestart(@TempDir Path temp) throws Exception {
        // This must run before the activator starts, because the service takes its lib and cache
        // folders from the system properties set here.
        InteractiveGraphingServiceImplTest.useTempFolders(temp);
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, temp.resolve("felix").toString()));
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            // In the second run the activator starts after the first run's stop. Each run charts a
            // different first value, so the two runs send different chart data.
            for (int run = 0; run < 2; run++) {
                ChartActivator activator = new ChartActivator();
                activator.start(context);
                ServiceReference<?> reference = context.getServiceReference(GraphingService.class.getName());
                InteractiveGraphingServiceImpl service = (InteractiveGraphingServiceImpl) context.getService(reference);
                assertEquals(4, service.getStatus());
                // The expected path is built from the temp dir's real path, because that is the
                // form the service reports: CFFileServlet/_cf_chart under the temp cache folder.
                assertEquals(temp.toRealPath().resolve("CFFileServlet/_cf_chart").toString(), service.getCachePath());
                assertEquals(300, service.getTimeToLive());
                String tag = service.generateGraph("png", "300", "400", "app", null, null,
                        "{\"series\":[{\"values\":[" + run + ",1]}]}", GraphingService.GraphURLFormat.SERVLET, null, null);
                assertTrue(tag.contains("src=\"/app/CFFileServlet/_cf_chart/"), tag);
                activator.stop(context);
                // After stop the status is 16, not the 4 seen after start, and the registration is
                // gone, so the lookup finds no reference.
                assertEquals(16, service.getStatus());
                assertNull(context.getServiceReference(GraphingService.class.getName()));
            }
        } finally {
            // Framework stop returns before shutdown ends, so waitForStop blocks here for up to
            // 5000 ms.
            felix.stop();
            felix.waitForStop(5000);
        }
    }
}
