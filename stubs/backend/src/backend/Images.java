// Stand-in for the app's backend (https://api.backend.example/v2/): image storage.
// Pictures the app uploads (base64 JPEG in JSON, with a line break every 76 chars) and the
// solid-colour seed pictures are kept in memory and served by GET /v2/images/{name} at absolute
// URLs of this same server.
package backend;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class Images {

    static final class Img {
        final String name;
        final String url;
        final byte[] bytes;
        final String contentType;
        final int width;
        final int height;

        Img(String name, String url, byte[] bytes, String contentType, int width, int height) {
            this.name = name;
            this.url = url;
            this.bytes = bytes;
            this.contentType = contentType;
            this.width = width;
            this.height = height;
        }
    }

    private final String baseUrl;
    private final Map<String, Img> byName = new HashMap<>();
    private final Map<String, Img> byUrl = new HashMap<>();
    private final AtomicLong counter = new AtomicLong(1);

    Images(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    synchronized Img get(String name) {
        return byName.get(name);
    }

    synchronized Img byUrl(String url) {
        return url == null ? null : byUrl.get(url);
    }

    /** Stores decoded image bytes. Throws ApiError 1001 when the bytes are not a readable image. */
    synchronized Img put(byte[] bytes) throws Router.ApiError {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            img = null;
        }
        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0)
            throw new Router.ApiError(Store.ERR_INVALID_DATA, "not an image");
        String type = "image/jpeg";
        String ext = "jpg";
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            type = "image/png";
            ext = "png";
        } else if (bytes.length > 2 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            type = "image/gif";
            ext = "gif";
        } else if (bytes.length > 1 && bytes[0] == 'B' && bytes[1] == 'M') {
            type = "image/bmp";
            ext = "bmp";
        }
        return register(bytes, type, ext, img.getWidth(), img.getHeight());
    }

    /** Decodes base64 as the app sends it (Base64.DEFAULT: '\n' every 76 chars). */
    Img putBase64(String base64) throws Router.ApiError {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Router.ApiError(Store.ERR_INVALID_DATA, "bad base64");
        }
        if (bytes.length == 0) throw new Router.ApiError(Store.ERR_INVALID_DATA, "empty image");
        return put(bytes);
    }

    /** A solid-colour PNG, made here (seed pictures). */
    synchronized Img generate(String color, int w, int h) {
        Color c;
        try {
            c = Color.decode(color);
        } catch (NumberFormatException e) {
            c = Color.GRAY;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return register(out.toByteArray(), "image/png", "png", w, h);
    }

    private Img register(byte[] bytes, String type, String ext, int w, int h) {
        String name = "img" + counter.getAndIncrement() + "." + ext;
        Img i = new Img(name, baseUrl + "images/" + name, bytes, type, w, h);
        byName.put(name, i);
        byUrl.put(i.url, i);
        return i;
    }

    void register(Router router) {
        router.add("GET", "images/{name}", r -> {
            Img i = get(r.param("name"));
            if (i == null) return Router.NOT_FOUND;
            return new Router.Raw(i.bytes, i.contentType);
        });
    }
}
