/*
 * The portal's JSON interface: SERVER posts a JSON body to a path under the portal address and
 * returns the parsed reply. The address is https://fieldora.example unless the system property
 * melvetix.portal names another one, as runs on this machine do.
 */
package com.melvetix.app.location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountAccess {
    static final String PORTAL = System.getProperty("melvetix.portal", "https://fieldora.example");

    /** One request: nonce, when not empty, is the proof of a fresh sign-in for this request. */
    interface Api {
        Object call(String path, JSONObject body, String nonce) throws Exception;
    }

    /**
     * 401 and 403 throw SecurityException, any other status than 200 or 201 IOException; the reply
     * is a JSONObject, or a JSONArray when it starts with a bracket.
     */
    static final Api SERVER = (path, body, nonce) -> {
        HttpURLConnection c = (HttpURLConnection) new URL(PORTAL + path).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(12_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (!nonce.isEmpty()) c.setRequestProperty("X-MelveTix-Nonce", nonce);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                throw new SecurityException();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED)
                throw new IOException("Portal zurzeit nicht erreichbar.");
            try (InputStream stream = c.getInputStream()) {
                String reply = new String(ReceiptStore.bytes(stream, 1 << 20), StandardCharsets.UTF_8).trim();
                return reply.startsWith("[") ? new JSONArray(reply) : new JSONObject(reply);
            }
        } finally {
            c.disconnect();
        }
    };

    private AccountAccess() {}

    /** A new random device credential: 32 bytes from SecureRandom as 64 hex digits. */
    static String secret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return ReceiptLink.hex(bytes);
    }
}
