// Stand-in for FastStats' collect service (metrics.faststats.dev: /v1/collect for metrics, /v1/error for errors).
package dev.ixvador.standin.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the metric and error posts that carry a bearer token, keeps them for a test to read and
 * prints each one. Point the plugin at it with {@code -Dfaststats.url=<url>}.
 */
public final class FastStatsStandIn extends WebStandIn {

    /** One post that came in: its path, its token and its JSON body. */
    public record Post(String path, String token, JsonObject body) {}

    private final List<Post> posts = new CopyOnWriteArrayList<>();

    public FastStatsStandIn(int port) throws IOException {
        listen(port);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod()) || !path.equals("/v1/collect") && !path.equals("/v1/error")) {
            reply(ex, 404, null);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (token.isEmpty()) {
            reply(ex, 401, null);
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        posts.add(new Post(path, token, JsonParser.parseString(body).getAsJsonObject()));
        System.out.println("FastStats stand-in: " + path + " " + body);
        reply(ex, 202, null);
    }

    /** The posts taken so far, oldest first. */
    public List<Post> posts() {
        return List.copyOf(posts);
    }

    /** Argument: [port (0 = any free)]. */
    public static void main(String[] args) throws IOException {
        FastStatsStandIn standIn = new FastStatsStandIn(port(args, 0));
        System.out.println("FastStats stand-in at " + standIn.url() + ": -Dfaststats.url=" + standIn.url());
    }
}
