// Replaces image.tmdb.org, wsrv.nl (the resizing proxy) and lh3.googleusercontent.com (profile photos):
// every image is a plain placeholder in one solid colour picked from its path, sized from the URL (TMDB
// size segment, wsrv w=, Google =sN) and encoded as PNG or JPEG as the URL's extension or output= asks
// (WebP is answered as PNG: the JDK writes no WebP, and the app sniffs the type from the bytes).
package local.server;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Images {
    static final int[] PALETTE = {0x1f6f8b, 0x5b2a86, 0x2e7d32, 0xc62828, 0xef6c00, 0x37474f};

    void route(HttpExchange exchange) throws Exception {
        String host = LocalServer.host(exchange), path = exchange.getRequestURI().getPath();
        if (host.equals("wsrv.nl")) {
            Map<String, String> query = LocalServer.query(exchange.getRequestURI().getRawQuery());
            String source = query.getOrDefault("url", "");
            if (source.isEmpty()) { LocalServer.send(exchange, 400, "text/plain", "url required"); return; }
            String sourcePath = source.replaceFirst("^https?://[^/]+", "");
            int[] size = tmdbSize(sourcePath);
            int width = query.containsKey("w") ? Integer.parseInt(query.get("w")) : size[0];
            String output = query.getOrDefault("output", sourcePath.endsWith(".png") ? "png" : "jpg");
            send(exchange, colour(sourcePath), width, Math.max(1, size[1] * width / size[0]), output);
        } else if (host.equals("lh3.googleusercontent.com")) {
            Matcher size = Pattern.compile("=s(\\d+)").matcher(path);
            int side = size.find() ? Math.min(1024, Integer.parseInt(size.group(1))) : 96;
            send(exchange, colour(path), side, side, "jpg");
        } else {
            if (!path.startsWith("/t/p/")) { LocalServer.send(exchange, 404, "text/plain", "not found"); return; }
            int[] size = tmdbSize(path);
            send(exchange, colour(path), size[0], size[1], path);
        }
    }

    /** TMDB sizes: /t/p/w500/… gives width 500; the file name's first letter gives the shape (b backdrop, l logo, else portrait). */
    static int[] tmdbSize(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        char kind = name.isEmpty() ? 'p' : name.charAt(0);
        Matcher width = Pattern.compile("/t/p/w(\\d+)/").matcher(path);
        int w = width.find() ? Math.min(3840, Integer.parseInt(width.group(1))) : kind == 'b' ? 1920 : kind == 'l' ? 1200 : 1000;
        return new int[]{w, kind == 'b' ? w * 9 / 16 : kind == 'l' ? w / 3 : w * 3 / 2};
    }

    /** Logos (file names starting with l) are a light wordmark colour, as on a dark backdrop. */
    static int colour(String path) { return path.matches(".*/l[^/]*") ? 0xf2f2f2 : PALETTE[Math.floorMod(path.hashCode(), PALETTE.length)]; }

    /** Sends a solid image; format is "png", "jpg"/"jpeg", "webp" (sent as PNG) or a path whose extension decides. */
    static void send(HttpExchange exchange, int rgb, int width, int height, String format) throws IOException {
        boolean jpeg = format.endsWith("jpg") || format.endsWith("jpeg");
        LocalServer.send(exchange, 200, jpeg ? "image/jpeg" : "image/png", image(rgb, width, height, jpeg));
    }

    static byte[] image(int rgb, int width, int height, boolean jpeg) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb)); g.fillRect(0, 0, width, height); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, jpeg ? "jpg" : "png", out);
        return out.toByteArray();
    }
}
