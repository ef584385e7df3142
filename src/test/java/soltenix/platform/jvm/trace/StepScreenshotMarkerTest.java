/*
 * Checks StepScreenshotMarker.mark with generated white PNGs: once that the element frame is
 * scaled from window points to image pixels and drawn in red, and once that undecodable bytes, a
 * zero window width and an element outside the image each give null.
 */
package soltenix.platform.jvm.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class StepScreenshotMarkerTest {
    /**
     * Sets every pixel to white so that any red pixel found later can only come from the drawn
     * frame.
     */
    private static byte[] whitePng(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) image.setRGB(x, y, 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Test
    void elementFrameIsScaledFromWindowPointsToImagePixels() throws Exception {
        // A 200x100 point window captured at twice the size, as on a Retina display.
        byte[] marked = StepScreenshotMarker.mark(whitePng(400, 200), 100, 50, 200, 100, 150, 70, 20, 10);

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(marked));
        // Window origin (100,50) and size 200x100 against a 400x200 image give a scale of 2; the
        // element at (150,70) sized 20x10 becomes the box x=(150-100)*2=100, y=(70-50)*2=40,
        // 40x20, drawn as drawRect(100,40,39,19), so the corners (100,40) and (139,59) are red
        // while (120,50), inside the box and away from the 3-pixel stroke, stays white.
        assertEquals(0xFF0000, image.getRGB(100, 40) & 0xFFFFFF);
        assertEquals(0xFF0000, image.getRGB(139, 59) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(120, 50) & 0xFFFFFF);
    }

    @Test
    void unusableInputGivesNoImage() throws Exception {
        byte[] png = whitePng(40, 20);
        // In order: three bytes no image reader decodes, a window width of 0, and an element at
        // x=50 past a 40-pixel-wide image, whose box has an empty intersection with the image.
        assertNull(StepScreenshotMarker.mark(new byte[] { 1, 2, 3 }, 0, 0, 40, 20, 1, 1, 5, 5));
        assertNull(StepScreenshotMarker.mark(png, 0, 0, 0, 20, 1, 1, 5, 5));
        assertNull(StepScreenshotMarker.mark(png, 0, 0, 40, 20, 50, 1, 5, 5));
    }
}
