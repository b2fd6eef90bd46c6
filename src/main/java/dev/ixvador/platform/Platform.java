package dev.ixvador.platform;

/**
 * The running platform. The game core finds its platform here instead of having one passed
 * through every constructor.
 */
public final class Platform {
    /**
     * Volatile, so a server set on one thread is visible to other threads without locking.
     */
    private static volatile GameServer server;

    private Platform() {}

    /** The running platform; throws until startup has set it. */
    public static GameServer server() {
        GameServer s = server;
        if (s == null) {
            throw new IllegalStateException("the platform hasn't started yet");
        }
        return s;
    }

    /**
     * Passing null clears the server, and server() throws again.
     */
    public static void set(GameServer s) {
        server = s;
    }
}
