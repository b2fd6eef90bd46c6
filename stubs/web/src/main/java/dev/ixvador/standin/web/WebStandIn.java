// Stand-in base for the outside web services: a JDK HttpServer on a loopback port that answers JSON.
package dev.ixvador.standin.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves every path of one loopback port through {@link #handle}; subclasses call {@link #listen} last in their constructor. */
public abstract class WebStandIn {

    private final AtomicInteger requests = new AtomicInteger();
    private KeyPair keys;
    private HttpServer server;

    protected void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                requests.incrementAndGet();
                handle(ex);
            } catch (RuntimeException e) {
                JsonObject error = new JsonObject();
                error.addProperty("error", String.valueOf(e));
                reply(ex, 500, error);
            }
        });
        server.start();
    }

    /** Answers one request with {@link #reply}. */
    protected abstract void handle(HttpExchange ex) throws IOException;

    /** The base address, e.g. {@code http://127.0.0.1:54321}, to give the plugin's system property. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Requests answered so far, whatever their path. */
    public int requests() {
        return requests.get();
    }

    /** The key the signatures are made with, like Mojang's textures key. */
    public synchronized PublicKey publicKey() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys.getPublic();
    }

    /** The base64 SHA1withRSA signature of a textures value, as Mojang signs it. */
    protected String sign(String value) {
        try {
            publicKey();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A textures property value: base64 JSON naming the profile and its skin URL. */
    protected String textures(String profileId, String profileName, String skinUrl) {
        JsonObject skin = new JsonObject();
        skin.addProperty("url", skinUrl);
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", profileId);
        value.addProperty("profileName", profileName);
        value.addProperty("signatureRequired", true);
        value.add("textures", textures);
        return Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the status with the JSON body, or with no body when it is null. */
    protected static void reply(HttpExchange ex, int status, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The port given as the argument at index i of a main, or 0 (any free port). */
    protected static int port(String[] args, int i) {
        return args.length > i ? Integer.parseInt(args[i]) : 0;
    }
}
