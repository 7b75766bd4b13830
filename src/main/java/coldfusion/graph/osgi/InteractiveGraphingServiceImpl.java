/*
 * Renders chart JSON into PNG, JPEG or SVG bytes with a per-thread ZingChart engine that runs
 * inside a Rhino sandbox, and turns the result into cached HTML image tags. Each tag's source is
 * either a file in the chart cache directory or a base64 data URI. generateGraph looks up an
 * Ehcache entry keyed by data, size, plugins, theme and format; on a miss it renders under a named
 * lock, writes the image file, and schedules a timer task that deletes the file and the cache
 * entry after the configured time to live. getGraphData later serves those files by name, confined
 * to the cache directory, and only after start has run.
 */
package coldfusion.graph.osgi;

import coldfusion.graph.ChartImageTagTemplate;
import coldfusion.graph.osgi.cache.InteractiveChartCacheManager;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.LockManager;
import coldfusion.runtime.NeoException;
import coldfusion.server.ConfigMap;
import coldfusion.server.GraphingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.CFFileServlet;
import coldfusion.util.IOUtils;
import coldfusion.util.RuntimeWrapper;
import coldfusion.vfs.VFSFileFactory;

import com.zingchart.ZingChartComponentD;

import jakarta.servlet.ServletContext;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class InteractiveGraphingServiceImpl extends ServiceBase implements GraphingService {
    private static final Logger logger = CFLogs.SERVER_LOG;

    /**
     * Read once per instance from a system property, defaulting to 3000, and passed as the timeout
     * when generateGraph waits for the per-key render lock.
     */
    private long CHART_TIMEOUT = Long.valueOf(System.getProperty("coldfusion.chart.serverside.timeout", "3000"));

    /**
     * Starts at 16, the same value stop sets and getGraphData rejects; start switches it to 4.
     */
    private int status = 16;

    /**
     * Only records the config file; nothing is read from it until load runs.
     */
    public InteractiveGraphingServiceImpl(File f) {
        configFile = f;
    }

    private File configFile;
    private ConfigMap _settings = null;
    /**
     * Static counter that getID adds to a random part; it is shared by all instances and
     * increments on every call.
     */
    private static long uniqueID = 100000;
    private static Random randomID = new Random();

    /**
     * Singleton manager that owns the chart cache, its directory, size and time to live; load and
     * store push settings into it.
     */
    private InteractiveChartCacheManager interactiveChartCacheManager = InteractiveChartCacheManager.getInstance();
    /**
     * Each thread keeps its own engine, tagged in detachedZCGeneration with the generation it was
     * built in.
     */
    private static final ThreadLocal<ZingChartComponentD> detachedZCComponent = new ThreadLocal<>();
    /**
     * Bumped by releaseEngines; a thread whose stored generation differs rebuilds its engine on
     * next use.
     */
    private static final AtomicInteger engineGeneration = new AtomicInteger();
    private static final ThreadLocal<Integer> detachedZCGeneration = new ThreadLocal<>();

    /**
     * One static timer thread runs every scheduled cleanup for all instances.
     */
    private static Timer timer = new Timer();
    private static final String svgNS = "http://www.w3.org/2000/svg";

    /**
     * The cache key is the same text as getImgCacheKey without the "-chartImageTemplate" suffix,
     * so raw bytes and tag templates for one chart share a cache without colliding. A miss renders
     * without an id and stores the bytes with no scheduled removal, unlike generateImageTag.
     */
    public byte[] generateBytes(String graphType, String height, String width, String url, String xmlStyle,
                                String graphJSON, String plugins, String themeContent) throws IOException {
        Ehcache ehCache = interactiveChartCacheManager.getChartsCache("CF_Chart_CacheManager");
        String imgBytesCacheKey = graphJSON + "height:" + height + ";width:" + width + ";plugins:" + plugins + ";theme:"
                + themeContent + ";format:" + graphType;
        Element imgElement = ehCache.get(imgBytesCacheKey);
        if (imgElement != null) {
            return (byte[]) imgElement.getObjectValue();
        }
        byte[] imageBytes = generateBytes(null, graphType, height, width, url, xmlStyle, graphJSON, plugins,
                themeContent);
        ehCache.put(new Element(imgBytesCacheKey, imageBytes));
        return imageBytes;
    }

    public String generateGraph(String graphType, String height, String width, String contextPath, String url,
                                String xmlStyle, String graphJSON, GraphURLFormat format, String plugins, String themeContent) {

        String imgTemplateCacheKey = getImgCacheKey(graphJSON, height, width, graphType, plugins, themeContent);
        Ehcache ehCache = interactiveChartCacheManager.getChartsCache("CF_Chart_CacheManager");
        LockManager lockManager = LockManager.get();
        Element imageTagElement = ehCache.get(imgTemplateCacheKey);
        if (imageTagElement == null) {
            try {
                // The lock name is derived from the cache key, so requests for different charts do
                // not wait on each other.
                lockManager.requestNamedLock("__cf_cck__" + imgTemplateCacheKey, false, CHART_TIMEOUT);
                // Reading the cache again after the lock is granted lets a request pick up an
                // entry stored while it waited, instead of rendering the same chart again.
                Element cachedElement = ehCache.get(imgTemplateCacheKey);
                return getCachedImageTag(cachedElement, format).orElseGet(() -> generateImageTag(cachedElement,
                        graphType, height, width, contextPath, url, xmlStyle, graphJSON, format, plugins, themeContent));
            } catch (InterruptedException e) {
                logger.error("InterruptionException while acquiring lock");
                throw new GraphingEngineException(e);
            } finally {
                // Released in finally so an interrupt or a rendering failure does not leave the
                // key locked for later requests.
                lockManager.releaseNamedLock("__cf_cck__" + imgTemplateCacheKey, false);
            }
        } else {
            // A hit whose image file has already been deleted still falls through to a fresh
            // render, because getCachedImageTag returns empty in that case.
            return getCachedImageTag(imageTagElement, format).orElseGet(() -> generateImageTag(imageTagElement,
                    graphType, height, width, contextPath, url, xmlStyle, graphJSON, format, plugins, themeContent));
        }
    }

    /**
     * Returns the cached tag only while it is still usable. A base64 data URI needs nothing else,
     * while other formats need the file named by the last segment of the stored source to still
     * exist in the cache directory. A null element gives empty.
     */
    private Optional<String> getCachedImageTag(Element imageTagElement, GraphURLFormat format) {
        if (Objects.isNull(imageTagElement)) {
            return Optional.empty();
        }
        ChartImageTagTemplate imageTemplate = (ChartImageTagTemplate) imageTagElement.getObjectValue();
        // Checked before the file lookup because a data URI source names no file.
        if (isFormatBASE64(format)) {
            return Optional.of(imageTemplate.getImgTag());
        }
        String cachedFileName = imageTemplate.getImageServletPath()
                .substring(imageTemplate.getImageServletPath().lastIndexOf("/") + 1);
        File tempImageFile = VFSFileFactory.getFileObject(getCachePath() + File.separator + cachedFileName);
        if (tempImageFile.exists()) {
            return Optional.of(imageTemplate.getImgTag());
        }
        return Optional.empty();
    }

    private boolean isFormatBASE64(GraphURLFormat format) {
        return format == GraphURLFormat.BASE64;
    }

    /**
     * Renders a new chart under a fresh id, builds its tag template, writes the image file when
     * the format needs one, and only then stores the template. A cached file-based template
     * therefore normally points at a file that already exists. Example: id 420100000 and type png
     * give the file name "420100000.png" in the cache directory.
     */
    private String generateImageTag(Element imageTagElement, String graphType, String height, String width,
                                    String contextPath, String url, String xmlStyle, String graphJSON, GraphURLFormat format, String plugins,
                                    String themeContent) {
        String path = getServletPathString(contextPath, "CFFileServlet/_cf_chart", format);
        var id = getID();
        String imgTemplateCacheKey = getImgCacheKey(graphJSON, height, width, graphType, plugins, themeContent);
        String fileName = id + "." + graphType;
        ZingChartComponentD zc;
        byte[] imageBytes;
        Ehcache ehCache = interactiveChartCacheManager.getChartsCache("CF_Chart_CacheManager");
        // following check as an extra fail-safe
        if (imageTagElement != null) {
            ChartImageTagTemplate imageTemplate = (ChartImageTagTemplate) imageTagElement.getObjectValue();
            String cachedFileName = imageTemplate.getImageServletPath()
                    .substring(imageTemplate.getImageServletPath().lastIndexOf("/") + 1);
            File tempImageFile = VFSFileFactory.getFileObject(getCachePath() + File.separator + cachedFileName);
            if (tempImageFile.exists()) {
                return imageTemplate.getImgTag();
            }
        }
        try {
            // The engine that rendered under this id also supplies the image bytes and the html
            // area and node info for the tag, so all three describe the same render.
            zc = getZCComponent(id, height, width, graphJSON, plugins, themeContent);
            imageBytes = generateBytes(zc, graphType, height, width, url, xmlStyle, graphJSON, plugins, themeContent);
        } catch (IOException ioex) {
            throw new RuntimeWrapper(ioex);
        }
        ChartImageTagTemplate imageTemplate = isFormatBASE64(format) ? constructImageTag(zc, imageBytes, id, graphType)
                : constructImageTag(zc, path, id, fileName);
        // improve to handle failed image creation exception
        // Runs with this class's own permissions, so writing into the cache directory and
        // scheduling the timer do not depend on the calling code's permissions.
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            imageCreationAndScheduledDelete(isFormatBASE64(format), fileName, imageBytes, ehCache, imgTemplateCacheKey);
            return true;
        });
        // Stored after the file is written; if writing throws, no template is cached for this key.
        ehCache.put(new Element(imgTemplateCacheKey, imageTemplate));
        return imageTemplate.getImgTag();
    }

    /**
     * For file formats this writes the bytes to the cache directory; for base64 nothing is
     * written, but the cache entry is still removed on schedule. The delay is the time to live in
     * seconds times 1000, because Timer.schedule takes milliseconds: 1800 seconds becomes 1800000
     * ms. Any failure is rethrown as GraphingEngineException.
     */
    private void imageCreationAndScheduledDelete(boolean isBase64, String fileName, byte[] imageBytes, Ehcache ehCache,
            String imgTemplateCacheKey) {
        try {
            String tempFile = getCachePath() + File.separator + fileName;
            if (!isBase64) {
                FileUtils.writeFile(tempFile, imageBytes, null);
            }
            timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    if (!isBase64) {
                        IOUtils.delete(new File(tempFile));
                    }
                    ehCache.remove(imgTemplateCacheKey);
                }
            }, interactiveChartCacheManager.getTimeToLive() * 1000);

        } catch (Throwable th) {
            throw new GraphingEngineException(th);
        }

    }

    /**
     * Builds the attribute map for the engine's render call. An id is added only when it is
     * non-null and non-empty, so the byte-only path renders without one. Width and height pass
     * through String.valueOf, so null becomes the text "null". Chart data and theme content go
     * through ChartScriptSanitizer first; without theme content the "classic" theme is used. Any
     * failure inside the sandbox is wrapped in GraphingEngineException.
     */
    private ZingChartComponentD getZCComponent(String id, String height, String width, String graphJSON, String plugins,
            String themeContent) {
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("license", "LICENSE_KEY_PLACEHOLDER");
        if (id != null && !id.equals("")) {
            attrs.put("id", id);
        }
        attrs.put("width", String.valueOf(width));
        attrs.put("height", String.valueOf(height));
        attrs.put("data", ChartScriptSanitizer.sanitize(graphJSON));
        attrs.put("plugins", plugins);
        if (themeContent != null) {
            attrs.put("defaults", ChartScriptSanitizer.sanitize(themeContent));
        } else {
            attrs.put("theme", "classic");
        }
        try {
            // All rendering runs inside the Rhino sandbox.
            return ChartRhinoSandbox.run(() -> {
                ZingChartComponentD engine = getZCComponent();
                engine.render(attrs);
                return engine;
            });
        } catch (Exception ex) {
            throw new GraphingEngineException(ex);
        }
    }

    /**
     * Invalidates all per-thread detached ZC engines (and their Rhino sandboxes)
     * so threads lazily rebuild fresh, hardened ones.
     */
    public static void releaseEngines() {
        // Bumping the generation is what reaches other threads; the ThreadLocal removals below
        // clear only the calling thread's own entries.
        engineGeneration.incrementAndGet();
        ChartRhinoSandbox.reset();
        detachedZCComponent.remove();
        detachedZCGeneration.remove();
    }

    /**
     * Returns the calling thread's stored engine, reusing it across requests on that thread. A
     * hardened one is created through ChartRhinoSandbox when none exists or when releaseEngines
     * has run since it was built.
     */
    private ZingChartComponentD getZCComponent() throws Exception {
        ZingChartComponentD engine = detachedZCComponent.get();
        Integer gen = detachedZCGeneration.get();
        int currentGen = engineGeneration.get();
        // Rebuild whenever engines have been released since this thread's
        // engine was created.
        if (engine == null || gen == null || gen != currentGen) {
            engine = ChartRhinoSandbox.newHardenedEngine();
            detachedZCComponent.set(engine);
            detachedZCGeneration.set(currentGen);
        }
        return engine;
    }

    /**
     * Turns the engine's rendered bitmap into bytes for the requested type, rendering first when
     * no engine is passed. Type matching ignores case. A type other than png, jpg or svg writes
     * nothing and yields an empty array. Failures are wrapped in GraphingEngineException, and the
     * SVG writer is closed in finally.
     */
    private byte[] generateBytes(ZingChartComponentD zc, String graphType, String height, String width, String url,
            String xmlStyle, String graphJSON, String plugins, String themeContent) throws IOException {
        java.io.Writer writer = null;
        java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();
        BufferedImage bimage;
        try {

            if (zc == null) {
                zc = getZCComponent(null, height, width, graphJSON, plugins, themeContent);
            }
            bimage = (BufferedImage) zc.getImage();
            if (graphType.equalsIgnoreCase("png")) {
                javax.imageio.ImageIO.write(bimage, "png", byteStream);
            } else if (graphType.equalsIgnoreCase("jpg")) {
                // JPEG has no alpha channel, so the image is redrawn onto an RGB canvas with white
                // behind it; transparent areas come out white.
                BufferedImage bimagejpg = new BufferedImage(bimage.getWidth(), bimage.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                bimagejpg.createGraphics().drawImage(bimage, 0, 0, java.awt.Color.WHITE, null);
                javax.imageio.ImageIO.write(bimagejpg, "jpg", byteStream);
            } else if (graphType.equalsIgnoreCase("svg")) {
                // The SVG embeds the rendered bitmap as a raster image on a canvas of the same
                // pixel size, so the output is not vector drawing.
                Dimension size = new Dimension(bimage.getWidth(), bimage.getHeight());

                DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
                Document document = domImpl.createDocument(svgNS, "svg", null);
                SVGGraphics2D svgGraphics2D = new SVGGraphics2D(document);
                svgGraphics2D.setSVGCanvasSize(size);
                svgGraphics2D.drawImage(bimage, null, null);
                writer = new java.io.OutputStreamWriter(byteStream, "UTF-8");
                svgGraphics2D.stream(writer, true);
                writer.flush();
            }
        } catch (Exception ex) {
            throw new GraphingEngineException(ex);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return byteStream.toByteArray();
    }

    /**
     * Example: data "{}", height "300", width "400", type "png", no plugins and no theme gives
     * "{}height:300;width:400;plugins:null;theme:null;format:png-chartImageTemplate".
     */
    private String getImgCacheKey(String graphJSON, String height, String width, String graphType, String plugins,
            String themeContent) {
        // Every parameter is part of the key, so changing any one of them renders and caches a
        // separate chart.
        return graphJSON + "height:" + height + ";width:" + width + ";plugins:" + plugins + ";theme:" + themeContent
                + ";format:" + graphType + "-chartImageTemplate";
    }

    public String getCachePath() {
        return interactiveChartCacheManager.getCachePath();
    }

    public int getCacheSize() {
        return interactiveChartCacheManager.getCacheSize();
    }

    public int getTimeToLive() {
        return interactiveChartCacheManager.getTimeToLive();
    }

    /**
     * Serves a chart file written earlier. The part of graphID after its first "/" is trimmed and
     * resolved against the cache directory: "_cf_chart/420100000.png" reads "420100000.png" there.
     * No slash, an empty remainder, a canonical path outside the cache directory (for example one
     * using "..") or a missing file all raise ForbiddenOperationException, which reaches the
     * caller wrapped in GraphingEngineException. The read runs privileged, so the file access uses
     * this class's permissions.
     */
    public byte[] getGraphData(String graphID, ServletContext context, boolean useNewCache)
            throws IOException {
        // Status is 16 both before start and after stop, so no file is served then.
        if (getStatus() == 16) {
            throw new GraphingServiceUnavailableException();
        }
        try {
            String cachepath = getCachePath();
            byte[] imgBytes = (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    try {
                        int index = graphID.indexOf("/");
                        if (index == -1) {
                            throw new ForbiddenOperationException();
                        }
                        String filePath = graphID.substring(index + 1).trim();
                        File imageFile = new File(cachepath, filePath);
                        String imageRealPath = imageFile.getCanonicalPath();
                        // Reject empty paths, paths outside the cache and missing files
                        if (filePath.equals("") || imageRealPath.startsWith(getCachePath() + File.separator) == false
                                || imageFile.exists() == false) {
                            throw new ForbiddenOperationException();
                        }
                        return FileUtils.readBinaryFile(imageRealPath);
                    } catch (Throwable th) {
                        throw new GraphingEngineException(th);
                    }
                }
            });
            return imgBytes;

        } catch (Throwable th) {
            throw new GraphingEngineException(th);
        }

    }

    public int getMaxEngines() {
        return 1;
    }

    /**
     * Null until load has run.
     */
    public Map getSettings() {
        return _settings;
    }

    public int getCacheType() {
        return interactiveChartCacheManager.getCacheType();
    }

    public void setUpWatermark() {
    }

    @Override
    public void addServiceListener(ServiceListener listener) {
    }

    @Override
    public ServiceMetaData getMetaData() {
        return null;
    }

    @Override
    public Object getProperty(String name) {
        return null;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void reset() {
        // Closes the shared cache manager; the status is not changed.
        interactiveChartCacheManager.closeCacheMgr();

    }

    @Override
    public void restart() throws ServiceException {
        // stop only changes the status, so a restart amounts to reloading settings and cleaning
        // old temp files.
        stop();
        start();

    }

    @Override
    public void setProperty(String name, Object value) {
    }

    @Override
    public void start() throws ServiceException {
        // load must come first because it sets the cache path that the cleanup on the next line
        // reads.
        load();
        CFFileServlet.cleanupTempCache(new File(getCachePath()), 5);
        // Set only after loading succeeds; a load failure throws ServiceException and leaves the
        // status at 16.
        status = 4;
        if (!isFirstLoad()) {
            mapModified(false);
        }

    }

    /**
     * Expects the config file to hold a Vector whose first element is the settings map, with
     * CacheType, CacheSize and TimeToLive stored as numbers. A missing or non-numeric value fails
     * the cast or unboxing and surfaces as ServiceException. The cache directory is the runtime
     * temp cache directory plus CFFileServlet/_cf_chart, the same segments getServletPathString
     * puts into image URLs.
     */
    @Override
    public void load() throws ServiceException {
        try {
            Vector v = (Vector) deserialize(configFile);
            _settings = (ConfigMap) v.elementAt(0);
            _settings.init(this, "settings");
            _settings.setConfigMapListener(this);
            String cachePath = ServiceFactory.getRuntimeService().getTempCacheDirectory() + File.separator
                    + "CFFileServlet" + File.separator + "_cf_chart";
            interactiveChartCacheManager.setCachePath(cachePath);
            setCacheType(((Number) _settings.get("CacheType")).intValue(), cachePath);
            interactiveChartCacheManager.setCacheSize(((Number) _settings.get("CacheSize")).intValue());
            interactiveChartCacheManager.setTimeToLive(((Number) _settings.get("TimeToLive")).intValue());
        } catch (Exception ex) {
            logger.error("Error in load() method of " + getClass().getName(), ex);
            throw new ServiceException(ex);
        }

    }

    @Override
    public void store() throws ServiceException {
        store(null, null, null, true);
    }

    @Override
    public void store(Object key, Object value, Object oldValue) throws ServiceException {
        store(key, value, oldValue, true);
    }

    @Override
    public void store(boolean broadcast) throws ServiceException {
        store(null, null, null, broadcast);
    }

    /**
     * Every store overload ends here. After serializing, the three settings are pushed into the
     * cache manager again so edits take effect without a restart. Deletions already scheduled keep
     * the delay they were given.
     */
    @Override
    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        Vector v = new Vector();
        v.addElement(_settings);
        serialize(v, configFile, broadcast, key, value, oldValue);
        setCacheType(((Number) _settings.get("CacheType")).intValue(), getCachePath());
        interactiveChartCacheManager.setCacheSize(((Number) _settings.get("CacheSize")).intValue());
        interactiveChartCacheManager.setTimeToLive(((Number) _settings.get("TimeToLive")).intValue());
    }

    /**
     * The three comma-separated lists are positional: the nth key pairs with the nth type and the
     * nth formatter, so adding a key means adding an entry to each list.
     */
    @Override
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("settings.keys", "CacheType,CacheSize,TimeToLive,MaxEngines,ServletName,CachePath");
            rb.put("settings.types",
                    "java.lang.Number,java.lang.Number,java.lang.Number,java.lang.Number,java.lang.String,java.lang.String");
            rb.put("settings.formats",
                    "coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");
        }
        return rb;
    }

    /**
     * Hands the type to the cache manager, then accepts only 0 and 1; any other value throws
     * UnknownCacheTypeException, which load turns into ServiceException.
     */
    private void setCacheType(int cacheType, String chartCacheDir) {
        interactiveChartCacheManager.setCacheType(cacheType);
        switch (cacheType) {
        case 0:

            break;
        case 1:

            break;
        default:
            throw new UnknownCacheTypeException(cacheType);
        }

    }

    /**
     * Only sets the status; the cache, its files and pending timer tasks stay as they are.
     */
    @Override
    public void stop() throws ServiceException {
        status = 16;

    }

    /**
     * Builds the base URL for image sources. The FILE format ignores contextPath and returns the
     * cache directory as a file URI. Otherwise a null contextPath throws NullContextPathException,
     * and a leading "/" is added when missing: "app" and "/app" both give
     * "/app/CFFileServlet/_cf_chart", and "" gives "/CFFileServlet/_cf_chart".
     */
    private String getServletPathString(String contextPath, String extraInfo, GraphURLFormat format) {
        if (format == GraphURLFormat.FILE) {
            return new File(getCachePath()).toURI().toString();
        }
        StringBuffer servletPath = new StringBuffer();
        if (contextPath == null) {
            throw new NullContextPathException();
        }
        if ((contextPath.equals("") == false) && contextPath.startsWith("/") == false) {
            servletPath.append("/");
        }
        servletPath.append(contextPath);
        servletPath.append("/");
        servletPath.append(extraInfo);
        return servletPath.toString();
    }

    /**
     * The source is the path, "/" and the file name, so its last segment is exactly the file name
     * that getCachedImageTag and generateImageTag look for in the cache directory.
     */
    private ChartImageTagTemplate constructImageTag(ZingChartComponentD zc, String path, String id, String fileName) {
        ChartImageTagTemplate imageTemplate = new ChartImageTagTemplate();
        imageTemplate.setHtmlArea(zc.getHtmlArea());
        imageTemplate.setNodeInfo(zc.getNodeInfo());
        imageTemplate.setId(id);
        imageTemplate.setImageServletPath(getImageSrc(path, fileName));
        return imageTemplate;
    }

    /**
     * Embeds the bytes as a data URI, such as "data:image/png;base64,...". svg maps to
     * image/svg+xml, jpg to image/jpeg and anything else to image/png. Html area and node info
     * come from the same engine as in the path variant.
     */
    private ChartImageTagTemplate constructImageTag(ZingChartComponentD zc, byte[] imageBytes, String id, String graphType) {

        String mediaType = graphType.equalsIgnoreCase("svg") ? "svg+xml"
                : graphType.equalsIgnoreCase("jpg") ? "jpeg" : "png";
        String imgSrc = ("data:image/" + mediaType + ";base64,").concat(Base64.getEncoder().encodeToString(imageBytes));
        ChartImageTagTemplate imageTemplate = new ChartImageTagTemplate();
        imageTemplate.setHtmlArea(zc.getHtmlArea());
        imageTemplate.setNodeInfo(zc.getNodeInfo());
        imageTemplate.setId(id);
        imageTemplate.setImageServletPath(imgSrc);
        return imageTemplate;
    }

    public String getImageSrc(String path, String fileName) {
        return path + "/" + fileName;
    }

    /**
     * Multiplies a random number below 1,000,000,000 by 10,000,000 and adds the static counter.
     * Example: random 42 and counter 100000 give 42 × 10,000,000 + 100000 = 420100000. The largest
     * product, just under 10^16, fits easily in a long.
     */
    public String getID() {
        long l = randomID.nextInt(1000000000);
        l = l * 10000000L;
        l = l + (uniqueID++);
        StringBuilder sb = new StringBuilder(32);
        return sb.append(l).toString();
    }

    /**
     *
     * Exceptions
     *
     */

    public static class GraphingEngineException extends NeoException {

        /**
         * Wraps the underlying cause; most failures in rendering, file writing and file reading
         * reach callers as this type.
         */
        GraphingEngineException(Throwable th) {
            super(th);

        }

    }

    public class ChartingCacheException extends NeoException {
        public String cache;

        public ChartingCacheException(String cacheDir) {
            cache = cacheDir;
        }
    }

    /**
     * Raised by getGraphData while the status is 16.
     */
    public static class GraphingServiceUnavailableException extends NeoException {

        GraphingServiceUnavailableException() {

        }

    }

    /**
     * Raised by getServletPathString when the context path is null and the format is not FILE.
     */
    public static class NullContextPathException extends NeoException {

        NullContextPathException() {

        }

    }

    public static class UnknownCacheTypeException extends NeoException {
        /**
         * Carries the rejected cache type value.
         */
        public int type;

        UnknownCacheTypeException(int t) {
            type = t;
        }
    }

    /**
     * Raised inside getGraphData for rejected file requests, then wrapped before it reaches the
     * caller.
     */
    public static class ForbiddenOperationException extends NeoException {

        ForbiddenOperationException() {

        }

    }

}
