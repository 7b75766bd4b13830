package coldfusion.graph.osgi.cache;

import coldfusion.graph.ChartImageTagTemplate;

import java.io.File;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Deletes a chart's image file from the cache directory when its image tag leaves the cache.
 * Elements that hold no tag, and tags whose source is a data URI, have no file and are left alone.
 */
public class ChartCacheEventListener implements CacheEventListener {

    @Override
    public void notifyElementRemoved(Ehcache cache, Element element) {
        deleteImageFile(element);
    }

    @Override
    public void notifyElementExpired(Ehcache cache, Element element) {
        deleteImageFile(element);
    }

    @Override
    public void notifyElementEvicted(Ehcache cache, Element element) {
        deleteImageFile(element);
    }

    @Override
    public void notifyElementPut(Ehcache cache, Element element) {
    }

    @Override
    public void notifyElementUpdated(Ehcache cache, Element element) {
    }

    @Override
    public void notifyRemoveAll(Ehcache cache) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The listener holds no state, so all are equal: getChartsCache registers one on every call,
     * and Ehcache keeps only the first.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ChartCacheEventListener;
    }

    @Override
    public int hashCode() {
        return ChartCacheEventListener.class.hashCode();
    }

    /** The file name is the last segment of the tag's image path, "/app/CFFileServlet/_cf_chart/1.png" gives "1.png". */
    private void deleteImageFile(Element element) {
        if (element == null || !(element.getObjectValue() instanceof ChartImageTagTemplate template)) {
            return;
        }
        String path = template.getImageServletPath();
        if (path == null || path.startsWith("data:")) {
            return;
        }
        String cachePath = InteractiveChartCacheManager.getInstance().getCachePath();
        new File(cachePath, path.substring(path.lastIndexOf("/") + 1)).delete();
    }
}
