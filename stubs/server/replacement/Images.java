// Part of the replacement for the app's own server (which cannot be had here): generated and resized images.
package replacement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Plain PNG map tiles and weather icons, and pictures scaled to a pixel area. */
public class Images {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A plain 256×256 tile: light ground, a grid line at its edges, shade stepping with zoom. */
    public static byte[] tile(int z, int x, int y) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int shade = 236 - (z % 4) * 6;
        g.setColor(((x + y) & 1) == 0 ? new Color(shade, shade - 6, shade - 20) : new Color(shade - 8, shade - 10, shade - 22));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(190, 180, 160));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        return png(img);
    }

    /** A 64×64 weather icon: a sun for clear codes, a cloud colour otherwise; darker at night. */
    public static byte[] weatherIcon(int code, boolean day) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = code == 1000 ? (day ? new Color(250, 190, 30) : new Color(220, 220, 170))
                : code == 1003 ? new Color(200, 200, 200) : code >= 1180 ? new Color(70, 120, 200) : new Color(150, 150, 160);
        g.setColor(c);
        g.fillOval(8, 8, 48, 48);
        g.dispose();
        return png(img);
    }

    /** The picture scaled so width × height is about area (never enlarged), as base64 JPEG. */
    public static String resizedBase64(byte[] picture, int area) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(picture));
            if (src == null)
                return Base64.getEncoder().encodeToString(picture);
            double f = area > 0 ? Math.min(1, Math.sqrt(area / (double) (src.getWidth() * src.getHeight()))) : 1;
            int w = Math.max(1, (int) (src.getWidth() * f)), h = Math.max(1, (int) (src.getHeight() * f));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new Call.Fail(Call.INVALID, "Unreadable picture");
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
