/*
 * Stand-in for the chart engine's Canvas host object: an image that can be saved as a PNG file.
 */
package com.zingchart;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.mozilla.javascript.ScriptableObject;

public class Canvas extends ScriptableObject {

    private static final long serialVersionUID = 1L;

    private BufferedImage image;

    public Canvas() {
    }

    @Override
    public String getClassName() {
        return "Canvas";
    }

    public void jsConstructor(int width, int height) {
        image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
    }

    /** Writes the canvas as PNG to the named file when the name is not empty. */
    public void jsFunction_saveAs(String fileName) {
        if (fileName.isEmpty()) {
            return;
        }
        try {
            ImageIO.write(image, "png", new File(fileName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
