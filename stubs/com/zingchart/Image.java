/*
 * Stand-in for the chart engine's Image host object: loads the image that its src names.
 */
package com.zingchart;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class Image extends ScriptableObject {

    private static final long serialVersionUID = 1L;

    private String src = "";
    private int width;
    private int height;
    private Function onload;

    public Image() {
    }

    @Override
    public String getClassName() {
        return "Image";
    }

    public void jsConstructor() {
    }

    /** Loads the image at that URL when it is not empty, then calls onload. */
    public void jsSet_src(String src) {
        this.src = src;
        if (src.isEmpty()) {
            return;
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new URL(src));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            throw Context.reportRuntimeError("Image not loaded: " + src);
        }
        width = image.getWidth();
        height = image.getHeight();
        if (onload != null) {
            onload.call(Context.getCurrentContext(), getParentScope(), this, new Object[0]);
        }
    }

    public String jsGet_src() {
        return src;
    }

    public int jsGet_width() {
        return width;
    }

    public int jsGet_height() {
        return height;
    }

    public void jsSet_onload(Function onload) {
        this.onload = onload;
    }

    public Function jsGet_onload() {
        return onload;
    }
}
