// Stand-in for GitHub's latest-release endpoint (api.github.com/repos/<owner>/<repo>/releases/latest).
package dev.ixvador.standin.web;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Answers every GET with the release it was started with (or last told to {@link #serve}): its tag and page.
 * Point the plugin at it with {@code -Dixvador.update-url=<url>}.
 */
public final class ReleasesStandIn extends WebStandIn {

    private volatile String tag;
    private volatile String page;

    public ReleasesStandIn(int port, String tag, String page) throws IOException {
        this.tag = tag;
        this.page = page;
        listen(port);
    }

    /** Serves this release from now on. */
    public void serve(String tag, String page) {
        this.tag = tag;
        this.page = page;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            reply(ex, 405, null);
            return;
        }
        JsonObject release = new JsonObject();
        release.addProperty("tag_name", tag);
        release.addProperty("name", tag);
        release.addProperty("html_url", page);
        release.addProperty("draft", false);
        release.addProperty("prerelease", false);
        reply(ex, 200, release);
    }

    /** Arguments: tag page [port (0 = any free)]. */
    public static void main(String[] args) throws IOException {
        ReleasesStandIn standIn = new ReleasesStandIn(port(args, 2), args[0], args[1]);
        System.out.println("Releases stand-in at " + standIn.url() + " serves " + args[0]
                + ": -Dixvador.update-url=" + standIn.url());
    }
}
