// Stand-in for Mojang's public profile services (api.mojang.com name lookup, sessionserver.mojang.com signed profile).
package dev.ixvador.standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Knows a profile for each name it was started with (Alex, Steve and Notch when none are given); the
 * id is derived from the name, and each answer carries a freshly made, signed textures value.
 * Point the plugin at it with {@code -Dixvador.mojang-api=<url> -Dixvador.session-server=<url>}.
 */
public final class MojangStandIn extends WebStandIn {

    private static final String NAME_PATH = "/users/profiles/minecraft/";
    private static final String PROFILE_PATH = "/session/minecraft/profile/";

    /** Lower-case name to its spelling, and id to name. */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, String> ids = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> lookups = new ConcurrentHashMap<>();

    public MojangStandIn(int port, String... names) throws IOException {
        for (String name : names.length == 0 ? new String[] {"Alex", "Steve", "Notch"} : names) {
            this.names.put(name.toLowerCase(Locale.ROOT), name);
            ids.put(id(name), name);
        }
        listen(port);
    }

    /** How many times the name was looked up (name to id), known or not. */
    public int lookups(String name) {
        AtomicInteger n = lookups.get(name.toLowerCase(Locale.ROOT));
        return n == null ? 0 : n.get();
    }

    /** The profile id the stand-in gives a name: 32 hex digits, no dashes. */
    public static String id(String name) {
        return UUID.nameUUIDFromBytes(("Profile:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(NAME_PATH)) {
            String key = path.substring(NAME_PATH.length()).toLowerCase(Locale.ROOT);
            lookups.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
            String name = names.get(key);
            if (name == null) {
                JsonObject error = new JsonObject();
                error.addProperty("path", path);
                error.addProperty("errorMessage", "Couldn't find any profile with name " + key);
                reply(ex, 404, error);
                return;
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("id", id(name));
            profile.addProperty("name", name);
            reply(ex, 200, profile);
        } else if (path.startsWith(PROFILE_PATH)) {
            String id = path.substring(PROFILE_PATH.length());
            String name = ids.get(id);
            if (name == null) {
                reply(ex, 204, null);
                return;
            }
            JsonObject textures = new JsonObject();
            textures.addProperty("name", "textures");
            String value = textures(id, name, url() + "/texture/" + id);
            textures.addProperty("value", value);
            // Like the real one, the signature comes only with ?unsigned=false.
            if ("unsigned=false".equals(ex.getRequestURI().getQuery())) textures.addProperty("signature", sign(value));
            JsonArray properties = new JsonArray();
            properties.add(textures);
            JsonObject profile = new JsonObject();
            profile.addProperty("id", id);
            profile.addProperty("name", name);
            profile.add("properties", properties);
            reply(ex, 200, profile);
        } else {
            reply(ex, 404, null);
        }
    }

    /** Arguments: [port (0 = any free)] [known names...]. */
    public static void main(String[] args) throws IOException {
        MojangStandIn standIn = new MojangStandIn(port(args, 0),
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("Mojang stand-in at " + standIn.url() + " knows " + standIn.names.values()
                + ": -Dixvador.mojang-api=" + standIn.url() + " -Dixvador.session-server=" + standIn.url());
    }
}
