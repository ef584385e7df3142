/*
 * Draws a box around the element a step acted on into the step's window screenshot.
 */
package soltenix.platform.jvm.trace;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class StepScreenshotMarker {
    private static final int STROKE = 3;

    private StepScreenshotMarker() {}

    /**
     * Returns the image as PNG with the element frame, given in the window's coordinates, drawn
     * scaled to the image's pixels; null when the image cannot be decoded, the window size is not
     * positive, or the element lies outside the image.
     */
    public static byte[] mark(byte[] image, int windowX, int windowY, int windowWidth, int windowHeight,
            double elementX, double elementY, double elementWidth, double elementHeight) {
        if (image == null || windowWidth <= 0 || windowHeight <= 0) return null;
        try {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
            if (decoded == null) return null;
            double scaleX = decoded.getWidth() / (double) windowWidth;
            double scaleY = decoded.getHeight() / (double) windowHeight;
            Rectangle box = new Rectangle(
                    (int) Math.round((elementX - windowX) * scaleX), (int) Math.round((elementY - windowY) * scaleY),
                    (int) Math.round(elementWidth * scaleX), (int) Math.round(elementHeight * scaleY));
            Rectangle visible = box.intersection(new Rectangle(0, 0, decoded.getWidth(), decoded.getHeight()));
            if (visible.isEmpty()) return null;
            BufferedImage marked = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = marked.createGraphics();
            try {
                graphics.drawImage(decoded, 0, 0, null);
                graphics.setColor(Color.RED);
                graphics.setStroke(new BasicStroke(STROKE));
                graphics.drawRect(visible.x, visible.y, Math.max(1, visible.width - 1), Math.max(1, visible.height - 1));
            } finally {
                graphics.dispose();
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(marked, "png", png);
            return png.toByteArray();
        } catch (IOException unreadable) {
            return null;
        }
    }
}
