package dev.ixvador.skin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ixvador.bot.SkinData;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.YamlFiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Skins by player name: the signed {@code textures} property from Mojang's profile services, or a
 * placeholder uploaded to MineSkin when the name has none. Results are kept in {@code skins.yml}.
 *
 * <p>Every lookup runs on one worker thread, which is also the only one touching the cache; the
 * futures complete there and never exceptionally (no skin is {@code null}).
 */
public final class SkinService {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    // The real services; each property points the plugin at another address (a local stand-in).
    private final String mojangApi = System.getProperty("ixvador.mojang-api", "https://api.mojang.com");
    private final String sessionServer = System.getProperty("ixvador.session-server", "https://sessionserver.mojang.com");
    private final String mineskinApi = System.getProperty("ixvador.mineskin-api", "https://api.mineskin.org");

    private final File file;
    private final Logger logger;
    private final YamlFiles yaml;
    private final BooleanSupplier fallbackUpload;
    private final ConfigNode cache;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IxvaDor-Skins");
        t.setDaemon(true);
        return t;
    });
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public SkinService(File dataFolder, Logger logger, YamlFiles yaml, BooleanSupplier fallbackUpload) {
        this.file = new File(dataFolder, "skins.yml");
        this.logger = logger;
        this.yaml = yaml;
        this.fallbackUpload = fallbackUpload;
        this.cache = yaml.load(file);
    }

    /** The skin for a bot: the player's own, else (when the setting is on) the MineSkin placeholder. */
    public CompletableFuture<SkinData> resolve(String name) {
        return lookup(name, true);
    }

    /** The player's own skin, or null when there is none or it cannot be fetched. */
    public CompletableFuture<SkinData> fetchPlayerSkin(String playerName) {
        return lookup(playerName, false);
    }

    public void shutdown() {
        worker.shutdownNow();
        http.shutdownNow();
    }

    private CompletableFuture<SkinData> lookup(String name, boolean fallback) {
        // Not a possible Minecraft name: no account can have it, so nothing is asked.
        if (name == null || !NAME.matcher(name).matches()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                String key = "players." + name.toLowerCase(Locale.ROOT);
                SkinData skin = cached(key);
                if (skin == null) skin = store(key, mojang(name));
                // One placeholder serves every name without a skin, so it is uploaded once.
                if (skin == null && fallback && fallbackUpload.getAsBoolean()) {
                    skin = cached("fallback");
                    if (skin == null) skin = store("fallback", mineskin());
                }
                return skin;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.log(Level.FINE, "Skin lookup for " + name + " failed", e);
            }
            return null;
        }, worker);
    }

    private SkinData cached(String key) {
        String value = cache.getString(key + ".value");
        return value == null ? null : new SkinData(value, cache.getString(key + ".signature"));
    }

    private SkinData store(String key, SkinData skin) {
        if (skin == null) return null;
        cache.set(key + ".value", skin.value());
        cache.set(key + ".signature", skin.signature());
        try {
            yaml.save(cache, file);
        } catch (IOException e) {
            logger.warning("Could not save skins.yml: " + e.getMessage());
        }
        return skin;
    }

    /** Name to id, then id to the signed profile; null when the name has no account or no skin. */
    private SkinData mojang(String name) throws IOException, InterruptedException {
        JsonObject id = json(request(mojangApi + "/users/profiles/minecraft/" + name).GET());
        if (id == null) return null;
        JsonObject profile = json(request(sessionServer + "/session/minecraft/profile/"
                + id.get("id").getAsString() + "?unsigned=false").GET());
        if (profile == null) return null;
        for (JsonElement e : profile.getAsJsonArray("properties")) {
            JsonObject p = e.getAsJsonObject();
            if ("textures".equals(p.get("name").getAsString())) {
                return new SkinData(p.get("value").getAsString(),
                        p.has("signature") ? p.get("signature").getAsString() : null);
            }
        }
        return null;
    }

    /** Uploads a blank placeholder skin and returns the texture MineSkin signed for it. */
    private SkinData mineskin() throws IOException, InterruptedException {
        // No skin art is bundled: a plain grey 64x64 skin stands in for it.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int[] grey = new int[64 * 64];
        Arrays.fill(grey, 0xFF808080);
        image.setRGB(0, 0, 64, 64, grey, 0, 64);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String boundary = "IxvaDorSkin" + System.nanoTime();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        ImageIO.write(image, "png", body);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        JsonObject answer = json(request(mineskinApi + "/v2/generate")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        if (answer == null) return null;
        JsonObject data = answer.getAsJsonObject("skin").getAsJsonObject("texture").getAsJsonObject("data");
        return new SkinData(data.get("value").getAsString(), data.get("signature").getAsString());
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "IxvaDor");
    }

    /** The JSON object of a 200 answer; null for any other status (204/404: no such name). */
    private JsonObject json(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() == 200 ? JsonParser.parseString(response.body()).getAsJsonObject() : null;
    }
}
