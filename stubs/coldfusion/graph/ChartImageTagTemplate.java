/*
 * Stand-in for the host server's ChartImageTagTemplate: the <img> tag of a rendered chart with
 * its image map. Serializable, as Ehcache keeps it on disk.
 */
package coldfusion.graph;

import java.io.Serializable;

public class ChartImageTagTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String htmlArea;
    private String nodeInfo;
    private String id;
    private String imageServletPath;

    public void setHtmlArea(String htmlArea) {
        this.htmlArea = htmlArea;
    }

    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageServletPath(String imageServletPath) {
        this.imageServletPath = imageServletPath;
    }

    public String getImageServletPath() {
        return imageServletPath;
    }

    /** The image tag, pointing at its image map of the chart's areas. */
    public String getImgTag() {
        return "<img src=\"" + imageServletPath + "\" id=\"" + id + "\" usemap=\"#" + id + "_map\" border=\"0\"/>"
                + "<map name=\"" + id + "_map\">" + htmlArea + "</map>";
    }
}
