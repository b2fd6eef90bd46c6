// Stand-in for the MineSkin API (api.mineskin.org): turns an uploaded skin image into a signed textures value.
package dev.ixvador.standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.imageio.ImageIO;

/**
 * Answers {@code POST /v2/generate} with a multipart {@code file} part holding a 64x64 (or 64x32) PNG;
 * the texture is named by the SHA-256 of the image bytes and signed like Mojang's.
 * Point the plugin at it with {@code -Dixvador.mineskin-api=<url>}.
 */
public final class MineSkinStandIn extends WebStandIn {

    public MineSkinStandIn(int port) throws IOException {
        listen(port);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !"/v2/generate".equals(ex.getRequestURI().getPath())) {
            reply(ex, 404, null);
            return;
        }
        byte[] image = filePart(ex);
        BufferedImage read = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        if (read == null || read.getWidth() != 64 || (read.getHeight() != 64 && read.getHeight() != 32)) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "invalid_image");
            error.addProperty("message", "Expected a 64x64 or 64x32 PNG in the file field");
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.add("errors", errors);
            reply(ex, 400, answer);
            return;
        }
        String hash = sha256(image);
        String skinUrl = url() + "/texture/" + hash;
        String value = textures(hash.substring(0, 32), "mineskin", skinUrl);
        JsonObject data = new JsonObject();
        data.addProperty("value", value);
        data.addProperty("signature", sign(value));
        JsonObject hashes = new JsonObject();
        hashes.addProperty("skin", hash);
        JsonObject urls = new JsonObject();
        urls.addProperty("skin", skinUrl);
        JsonObject texture = new JsonObject();
        texture.add("data", data);
        texture.add("hash", hashes);
        texture.add("url", urls);
        JsonObject skin = new JsonObject();
        skin.addProperty("uuid", hash.substring(32));
        skin.add("texture", texture);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("skin", skin);
        reply(ex, 200, answer);
    }

    /** The bytes of the multipart part named file, or null. */
    private static byte[] filePart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) return null;
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 maps bytes to chars one to one, so the binary part survives the string search.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && part.substring(0, start).contains("name=\"file\"")) {
                return part.substring(start + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: [port (0 = any free)]. */
    public static void main(String[] args) throws IOException {
        MineSkinStandIn standIn = new MineSkinStandIn(port(args, 0));
        System.out.println("MineSkin stand-in at " + standIn.url() + ": -Dixvador.mineskin-api=" + standIn.url());
    }
}
