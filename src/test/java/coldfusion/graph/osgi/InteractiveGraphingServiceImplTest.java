/*
 * Drives one InteractiveGraphingServiceImpl, started once for the whole class on a copy of the
 * shipped settings in a temp folder. The cases cover chart tags in each URL format, raw bytes,
 * time-to-live expiry, what getGraphData will serve, loading and storing settings, image files
 * leaving with their cache entries, JSON-only input and series rules. All cases share the service
 * and its chart cache, so chart(n) gives each case distinct data, and a changed setting is put
 * back in a finally block. The helpers take a tag's src, map it to its file in the cache path and
 * count the PNG files there.
 */
package coldfusion.graph.osgi;

import static coldfusion.server.GraphingService.GraphURLFormat.BASE64;
import static coldfusion.server.GraphingService.GraphURLFormat.FILE;
import static coldfusion.server.GraphingService.GraphURLFormat.SERVLET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.graph.cache.InvalidCacheDirectoryException;
import coldfusion.graph.osgi.InteractiveGraphingServiceImpl.GraphingEngineException;
import coldfusion.graph.osgi.InteractiveGraphingServiceImpl.GraphingServiceUnavailableException;
import coldfusion.graph.osgi.InteractiveGraphingServiceImpl.NullContextPathException;
import coldfusion.graph.osgi.InteractiveGraphingServiceImpl.UnknownCacheTypeException;
import coldfusion.graph.osgi.cache.InteractiveChartCacheManager;
import coldfusion.server.GraphingService.GraphURLFormat;
import coldfusion.server.ServiceException;

import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractiveGraphingServiceImplTest {

    /**
     * The folder is static because the service and its settings copy outlive each single case.
     */
    @TempDir
    static Path temp;

    static File config;
    static InteractiveGraphingServiceImpl service;

    /** Points the host's lib and temp cache folders into dir, with a copy of the shipped settings; returns that copy. */
    static File useTempFolders(Path dir) throws IOException {
        // The settings file and the cache folder follow these two properties, so they must be set
        // before the service is built. REPLACE_EXISTING lets a second call over the same dir
        // overwrite the earlier copy.
        Path lib = Files.createDirectories(dir.resolve("lib"));
        System.setProperty("coldfusion.lib.dir", lib.toString());
        System.setProperty("coldfusion.temp.cache.dir", dir.toString());
        return Files.copy(Path.of("lib/neo-graphing.xml"), lib.resolve("neo-graphing.xml"), StandardCopyOption.REPLACE_EXISTING)
                .toFile();
    }

    @BeforeAll
    static void start() throws Exception {
        config = useTempFolders(temp);
        service = new InteractiveGraphingServiceImpl(config);
        service.start();
    }

    @AfterAll
    static void stop() throws Exception {
        service.reset();
        service.stop();
    }

    /** A chart of its own for each case, so that no case meets another's cached tag. */
    private static String chart(int value) {
        return "{\"series\":[{\"values\":[" + value + ",2]},{\"values\":[1]}]}";
    }

    private static String graph(String json, String contextPath, GraphURLFormat format) {
        return service.generateGraph("png", "300", "400", contextPath, null, null, json, format, null, null);
    }

    private static String src(String tag) {
        // Takes the first src attribute in the tag, whatever format it has.
        Matcher src = Pattern.compile("src=\"([^\"]*)\"").matcher(tag);
        assertTrue(src.find(), tag);
        return src.group(1);
    }

    private static File file(String tag) {
        String src = src(tag);
        // Only the last path segment is kept, so both "/app/CFFileServlet/_cf_chart/1.png" and a
        // file URI ending in 1.png map to 1.png in the cache path.
        return new File(service.getCachePath(), src.substring(src.lastIndexOf('/') + 1));
    }

    /** The cache key of a chart's image tag. */
    private static String tagKey(String json) {
        // The key is the JSON followed by height, width, plugins, theme and format, plus a tag
        // suffix. generateBytes uses the same key without that suffix, so a chart's tag and its
        // bytes are cached apart.
        return json + "height:300;width:400;plugins:null;theme:null;format:png-chartImageTemplate";
    }

    private static Ehcache charts() {
        return InteractiveChartCacheManager.getInstance().getChartsCache("CF_Chart_CacheManager");
    }

    private static int images() {
        // Only .png names are counted, which lets the BASE64 and refused cases show that no file
        // was written.
        return new File(service.getCachePath()).list((dir, name) -> name.endsWith(".png")).length;
    }

    @Test
    void generateGraphWritesTheImageAndGivesItsTag() throws Exception {
        String tag = graph(chart(1), "app", SERVLET);
        assertTrue(src(tag).matches("/app/CFFileServlet/_cf_chart/\\d+\\.png"), tag);
        File file = file(tag);
        assertEquals(400, ImageIO.read(file).getWidth());
        // Asking for the same chart again returns the cached tag unchanged.
        assertEquals(tag, graph(chart(1), "app", SERVLET));
        // Once the image file is deleted, the next request renders again under a new name rather
        // than giving out a tag whose file is gone.
        assertTrue(file.delete());
        String again = graph(chart(1), "app", SERVLET);
        assertNotEquals(tag, again);
        assertTrue(file(again).exists());

        // An empty context path leaves the servlet src starting at /CFFileServlet, while a null
        // one is refused with SERVLET.
        assertTrue(src(graph(chart(2), "", SERVLET)).matches("/CFFileServlet/_cf_chart/\\d+\\.png"));
        String fileTag = graph(chart(3), null, FILE);
        // With FILE the src is a file URI inside the cache folder.
        assertTrue(src(fileTag).startsWith(new File(service.getCachePath()).toURI().toString()), fileTag);
        assertTrue(file(fileTag).exists());
        // BASE64 places the image in the tag as a data URI carrying the type's media type, and the
        // unchanged count shows it writes no file.
        int images = images();
        assertTrue(src(graph(chart(4), "app", BASE64)).startsWith("data:image/png;base64,"));
        assertTrue(src(service.generateGraph("svg", "300", "400", "app", null, null, chart(4), BASE64, null, null))
                .startsWith("data:image/svg+xml;base64,"));
        assertTrue(src(service.generateGraph("jpg", "300", "400", "app", null, null, chart(4), BASE64, null, null))
                .startsWith("data:image/jpeg;base64,"));
        assertEquals(images, images());
        assertThrows(NullContextPathException.class, () -> graph(chart(5), null, SERVLET));
        // The theme is part of the key, so the same chart with a green background gets an image of
        // its own.
        assertNotEquals(src(graph(chart(12), "app", SERVLET)), src(service.generateGraph("png", "300", "400", "app", null, null,
                chart(12), SERVLET, null, "{\"background-color\":\"#00ff00\"}")));
    }

    @Test
    void imageAndTagAreGoneAfterTimeToLive() throws Exception {
        // A one-second time to live takes effect through store. The 2500 ms sleep outlasts it, so
        // the tag leaves the cache and its file is deleted.
        service.getSettings().put("TimeToLive", 1);
        service.store();
        try {
            String json = chart(6);
            File file = file(graph(json, "app", SERVLET));
            assertTrue(file.exists());
            Thread.sleep(2500);
            assertFalse(file.exists());
            assertNull(charts().get(tagKey(json)));
        } finally {
            service.getSettings().put("TimeToLive", 300);
            service.store();
        }
    }

    @Test
    void generateBytesGivesEachTypeAndCachesIt() throws Exception {
        String json = chart(7);
        byte[] png = service.generateBytes("png", "300", "400", null, null, json, null, null);
        assertEquals(400, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
        byte[] jpg = service.generateBytes("jpg", "300", "400", null, null, json, null, null);
        // JPEG is checked by the reader's format name, since its pixels are not exact.
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(jpg))).next()
                .getFormatName());
        byte[] svg = service.generateBytes("svg", "300", "400", null, null, json, null, null);
        DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
        // Turning this off stops the parser from loading the SVG's external DTD.
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        assertEquals("svg", parser.newDocumentBuilder().parse(new ByteArrayInputStream(svg)).getDocumentElement().getTagName());
        // An unsupported type such as gif gives an empty array, not an exception.
        assertEquals(0, service.generateBytes("gif", "300", "400", null, null, json, null, null).length);

        String key = json + "height:300;width:400;plugins:null;theme:null;format:png";
        // The bytes key has no tag suffix. Overwriting the entry with three bytes shows that a
        // later call returns the cached value as it is.
        assertArrayEquals(png, (byte[]) charts().get(key).getObjectValue());
        charts().put(new Element(key, new byte[] { 1, 2, 3 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, service.generateBytes("png", "300", "400", null, null, json, null, null));
    }

    @Test
    void getGraphDataServesOnlyFilesInTheCache() throws Exception {
        File file = file(graph(chart(8), "app", SERVLET));
        // Ids are taken relative to the CFFileServlet folder, as in "_cf_chart/" + name.
        assertArrayEquals(Files.readAllBytes(file.toPath()), service.getGraphData("_cf_chart/" + file.getName(), null, false));
        Files.writeString(temp.resolve("outside.png"), "not a chart");
        Files.writeString(Files.createDirectories(temp.resolve("CFFileServlet/_cf_chart2")).resolve("outside.png"), "not a chart");
        // Refused ids: a bare name, a folder with no file, ".." climbing out to temp, ".." into
        // the sibling folder _cf_chart2 that shares the prefix, and a missing file.
        for (String id : new String[] { file.getName(), "x/", "x/../../outside.png", "x/../_cf_chart2/outside.png", "x/missing.png" }) {
            assertThrows(GraphingEngineException.class, () -> service.getGraphData(id, null, false), id);
        }
        // While the service is stopped, getGraphData reports it unavailable. start runs in finally
        // so later cases get a running service.
        service.stop();
        try {
            assertThrows(GraphingServiceUnavailableException.class,
                    () -> service.getGraphData("_cf_chart/" + file.getName(), null, false));
        } finally {
            service.start();
        }
    }

    @Test
    void settingsAreLoadedStoredAndRestarted() throws Exception {
        // The shipped settings give cache type 0, cache size 100 and time to live 300.
        assertEquals(List.of(0, 100, 300), List.of(service.getCacheType(), service.getCacheSize(), service.getTimeToLive()));
        service.getSettings().put("CacheSize", 50);
        service.store();
        assertEquals(50, service.getCacheSize());
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(config))) {
            // The stored file is a Vector whose first element is the settings map.
            assertEquals(50, ((Map) ((Vector) decoder.readObject()).get(0)).get("CacheSize"));
        }
        String settings = Files.readString(config.toPath());
        try {
            // Editing the file on disk and calling restart reloads it: the 300 becomes 120, and
            // the service reports status 4 again.
            Files.writeString(config.toPath(), settings.replace("<int>300</int>", "<int>120</int>"));
            service.restart();
            assertEquals(120, service.getTimeToLive());
            assertEquals(4, service.getStatus());
            // Swapping <int>0</int> for 2 sets a cache type that load rejects, with
            // UnknownCacheTypeException as the cause of the ServiceException.
            Files.writeString(config.toPath(), settings.replace("<int>0</int>", "<int>2</int>"));
            ServiceException unknown = assertThrows(ServiceException.class, service::load);
            assertInstanceOf(UnknownCacheTypeException.class, unknown.getCause());
        } finally {
            // The text was read after CacheSize was stored as 50, so changing 50 back to 100 and
            // loading restores every shipped value.
            Files.writeString(config.toPath(), settings.replace("<int>50</int>", "<int>100</int>"));
            service.load();
        }
        String cachePath = service.getCachePath();
        Path plainFile = Files.writeString(temp.resolve("plain"), "");
        // A plain file is refused as a cache path, and the previous path stays in use.
        assertThrows(InvalidCacheDirectoryException.class,
                () -> InteractiveChartCacheManager.getInstance().setCachePath(plainFile.toString()));
        assertEquals(cachePath, service.getCachePath());
    }

    @Test
    void imageFileLeavesTheCacheWithItsTag() throws Exception {
        String json = chart(9);
        String key = tagKey(json);
        File removed = file(graph(json, "app", SERVLET));
        // Removing the tag deletes its file. Only one listener is registered, even though charts()
        // asks for the cache many times.
        charts().remove(key);
        assertFalse(removed.exists());
        assertEquals(1, charts().getCacheEventNotificationService().getCacheEventListeners().size());

        File expired = file(graph(json, "app", SERVLET));
        // The same tag is put back with a one-second time to live. After 1500 ms it has expired,
        // and its file has been deleted with it.
        Element shortLived = new Element(key, charts().get(key).getObjectValue());
        shortLived.setTimeToLive(1);
        charts().put(shortLived);
        Thread.sleep(1500);
        assertNull(charts().get(key));
        assertFalse(expired.exists());

        String base64 = chart(10);
        graph(base64, "app", BASE64);
        int images = images();
        // A BASE64 tag points at a data URI, so removing it deletes no file.
        charts().remove(tagKey(base64));
        assertEquals(images, images());
    }

    @Test
    void onlyJsonReachesTheEngine() throws Exception {
        // Whitespace is dropped, and "</script>" stays an ordinary JSON string.
        assertEquals("{\"a\":[1,\"</script>\"]}", ChartScriptSanitizer.sanitize(" { \"a\" : [ 1, \"</script>\" ] } "));
        assertNull(ChartScriptSanitizer.sanitize(null));
        int images = images();
        // Text after the JSON, and a theme that is a function, are both refused before any image
        // is written.
        assertThrows(IllegalArgumentException.class, () -> graph("{\"series\":[]} alert(1)", "app", SERVLET));
        assertThrows(IllegalArgumentException.class, () -> service.generateGraph("png", "300", "400", "app", null, null,
                chart(11), SERVLET, null, "function () {}"));
        assertEquals(images, images());
        // The first call caches the chart with no theme. The themed call must not reuse that
        // entry, so pixel (1,1) shows the theme's #00ff00.
        service.generateBytes("png", "300", "400", null, null, chart(11), null, null);
        byte[] png = service.generateBytes("png", "300", "400", null, null, chart(11), null, "{\"background-color\":\"#00ff00\"}");
        assertEquals(0x00ff00, ImageIO.read(new ByteArrayInputStream(png)).getRGB(1, 1) & 0xffffff);
    }

    @Test
    void seriesRulesColourTheirBars() throws Exception {
        // Only values above 5 match the rule, so of 3 and 7 only the second bar turns #c00, that
        // is 0xcc0000.
        String rule = "{\"series\":[{\"values\":[3,7],\"rules\":[{\"rule\":\"%v > 5\",\"background-color\":\"#c00\"}]}]}";
        String tag = graph(rule, "app", SERVLET);
        BufferedImage image = ImageIO.read(file(tag));
        Matcher area = Pattern.compile("coords=\"(\\d+),(\\d+),(\\d+),(\\d+)\"").matcher(tag);
        List<Integer> colours = new ArrayList<>();
        while (area.find()) {
            // Each image-map area gives x1,y1,x2,y2. The sample pixel is at the area's horizontal
            // middle, two pixels above its bottom edge.
            int x = (Integer.parseInt(area.group(1)) + Integer.parseInt(area.group(3))) / 2;
            colours.add(image.getRGB(x, Integer.parseInt(area.group(4)) - 2) & 0xffffff);
        }
        assertEquals(2, colours.size());
        assertNotEquals(0xcc0000, colours.get(0));
        assertEquals(0xcc0000, colours.get(1));

        int images = images();
        // A rule that uses a name the engine refuses fails with GraphingEngineException, and no
        // image is written.
        assertThrows(GraphingEngineException.class, () -> graph(rule.replace("%v > 5", "%v > limit"), "app", SERVLET));
        assertEquals(images, images());
    }
}
