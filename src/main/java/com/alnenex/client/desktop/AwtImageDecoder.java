/*
 * Decodes image bytes through ImageIO into a DecodedImage; bytes that fail to read, or that no
 * installed reader recognises, give null.
 */
package com.alnenex.client.desktop;

import com.alnenex.client.platform.DecodedImage;
import com.alnenex.client.platform.ImageDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Decodes PNG, GIF and JPEG bytes with ImageIO; null when the bytes are no image. */
final class AwtImageDecoder implements ImageDecoder {

    @Override
    public DecodedImage decode(byte[] bytes) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // getRGB fills a new array with scan size w, so pixel (x, y) is at index y * w + x, in
        // default ARGB form.
        return new DecodedImage(w, h, img.getRGB(0, 0, w, h, null, 0, w));
    }
}
