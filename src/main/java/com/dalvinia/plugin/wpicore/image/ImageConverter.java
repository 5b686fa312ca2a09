package com.dalvinia.plugin.wpicore.image;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

/**
 * Turns the AWT images the charts are drawn in into SWT image data.
 */
public final class ImageConverter
{
    private ImageConverter()
    {
    }

    /**
     * Copies the image's pixels (and its transparency, if it has any) into SWT image data.
     *
     * @param reuse image data from an earlier call, filled again when it has the image's size and
     *            transparency; may be null
     * @return reuse when it was filled, else new image data
     */
    public static ImageData convertToSWT(BufferedImage image, ImageData reuse)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean alpha = image.getColorModel().hasAlpha();
        ImageData data = reuse;
        if (data == null || data.width != width || data.height != height || data.depth != 24
                || (data.alphaData != null) != alpha)
        {
            data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
            if (alpha)
                data.alphaData = new byte[width * height];
        }
        int[] row = new int[width];
        for (int y = 0; y < height; y++)
        {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++)
            {
                data.setPixel(x, y, row[x] & 0xFFFFFF);
                if (alpha)
                    data.alphaData[y * width + x] = (byte) (row[x] >>> 24);
            }
        }
        return data;
    }
}
