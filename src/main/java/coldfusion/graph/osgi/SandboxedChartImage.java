package coldfusion.graph.osgi;

import com.zingchart.Image;

import org.mozilla.javascript.Function;

/**
 * An {@link Image} whose {@code src} assignments are blocked: every assignment is
 * reported to the sandbox and the source is replaced by an empty one.
 */
public class SandboxedChartImage extends Image {

    private static final long serialVersionUID = 1L;

    @Override
    public void jsConstructor() {
        super.jsConstructor();
    }

    /**
     * Ignores the requested source and sets an empty one instead.
     */
    @Override
    public void jsSet_src(String src) {
        // The blocked load is reported before the source is cleared, so every attempted assignment
        // reaches the sandbox, whatever source was requested.
        ChartRhinoSandbox.imageLoadBlocked();
        // An empty source replaces every requested one, so no external image is loaded.
        super.jsSet_src("");
    }

    @Override
    public String jsGet_src() {
        return super.jsGet_src();
    }

    @Override
    public int jsGet_width() {
        return super.jsGet_width();
    }

    @Override
    public int jsGet_height() {
        return super.jsGet_height();
    }

    @Override
    public void jsSet_onload(Function onload) {
        super.jsSet_onload(onload);
    }

    @Override
    public Function jsGet_onload() {
        return super.jsGet_onload();
    }
}
