/*
 * The host's part of the start: a stand-in for the server that loads the chart bundle. It starts
 * a real Apache Felix framework, installs and starts the bundle jar (system property
 * chart.bundle), takes the GraphingService from the framework and renders a chart JSON file.
 *
 * Arguments: <chart.json> [png|jpg|svg] [SERVLET|FILE|BASE64]
 */
package coldfusion.server.felix;

import coldfusion.server.GraphingService;
import coldfusion.server.GraphingService.GraphURLFormat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class ChartLauncher {

    /**
     * The host's, the chart engine's and the libraries' packages, which the bundle loads from the
     * class path. The bundle's own package, coldfusion.graph.osgi, is not among them: it comes
     * from the bundle jar.
     */
    static final String BOOT_DELEGATION = "coldfusion.server,coldfusion.server.felix,coldfusion.log,coldfusion.runtime,"
            + "coldfusion.util,coldfusion.tagext.io,coldfusion.vfs,coldfusion.graph,coldfusion.graph.cache,com.zingchart,"
            + "org.mozilla.javascript,org.mozilla.javascript.*,net.sf.ehcache,net.sf.ehcache.*,org.apache.batik.*,"
            + "jakarta.servlet,com.fasterxml.jackson.*,javax.*,org.w3c.*,org.xml.*,sun.*,com.sun.*";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: ChartLauncher <chart.json> [png|jpg|svg] [SERVLET|FILE|BASE64]");
            System.exit(2);
        }
        String graphJSON = Files.readString(Path.of(args[0]));
        String type = args.length > 1 ? args[1] : "png";
        GraphURLFormat format = GraphURLFormat.valueOf(args.length > 2 ? args[2].toUpperCase() : "SERVLET");

        Felix felix = new Felix(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("chart-felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP,
                Constants.FRAMEWORK_BOOTDELEGATION, BOOT_DELEGATION));
        int exit = 0;
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            Bundle bundle = context.installBundle(new File(System.getProperty("chart.bundle")).toURI().toString());
            bundle.start();
            ServiceReference<?> reference = context.getServiceReference(GraphingService.class.getName());
            GraphingService service = (GraphingService) context.getService(reference);
            try {
                String tag = service.generateGraph(type, "300", "400", "app", null, null, graphJSON, format, null, null);
                System.out.println(tag);
                if (format != GraphURLFormat.BASE64) {
                    // The servlet's id for the image: the folder and the file name after the last "/".
                    String src = tag.substring(tag.indexOf("src=\"") + 5, tag.indexOf('"', tag.indexOf("src=\"") + 5));
                    String fileName = src.substring(src.lastIndexOf('/') + 1);
                    Path out = Path.of("chart." + type).toAbsolutePath();
                    Files.write(out, service.getGraphData("_cf_chart/" + fileName, null, false));
                    System.out.println("Wrote " + out);
                }
            } catch (RuntimeException e) {
                System.err.println("The chart was refused: " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
                exit = 1;
            }
            context.ungetService(reference);
            bundle.stop();
        } finally {
            felix.stop();
            felix.waitForStop(10000);
        }
        // The chart service's timer thread is not a daemon, so the launcher ends the JVM itself.
        System.exit(exit);
    }
}
