/*
 * Stand-in for the host server's GraphingService interface: the members the host calls on the
 * chart bundle.
 */
package coldfusion.server;

import jakarta.servlet.ServletContext;

import java.io.IOException;

public interface GraphingService extends Service {

    /** How the src of a generated image tag points at the image. */
    enum GraphURLFormat {
        /** A file URI in the cache directory. */
        FILE,
        /** The image inside the tag, as a data URI. */
        BASE64,
        /** The CFFileServlet path under the context path. */
        SERVLET
    }

    String generateGraph(String graphType, String height, String width, String contextPath, String url,
                         String xmlStyle, String graphJSON, GraphURLFormat format, String plugins, String themeContent);

    byte[] generateBytes(String graphType, String height, String width, String url, String xmlStyle,
                         String graphJSON, String plugins, String themeContent) throws IOException;

    byte[] getGraphData(String graphID, ServletContext context, boolean useNewCache) throws IOException;
}
