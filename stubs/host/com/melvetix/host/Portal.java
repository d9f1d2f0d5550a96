/*
 * Stand-in for the MelveTix portal server (sign-in and server stand-in, not the real portal): a
 * JDK HttpServer on 127.0.0.1 that keeps its users, shift plans, invoices, device keys and posted
 * receipts in memory. It answers the paths the app calls: /auth/v1/token, /rest/v1/rpc/shift_plan,
 * /rest/v1/rpc/bank_credit and /functions/v1/receipt-device-sync. The app is pointed at it by the
 * system property melvetix.portal, which start() sets.
 */
package com.melvetix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    /** The account the stand-in holds; the README names it. */
    public static final String EMAIL = "anna@melvetix.example", PASSWORD = "field-2026";
    private static Portal running;

    final String owner = UUID.randomUUID().toString();
    final Map<String, String> tokens = new HashMap<>(), nonces = new HashMap<>();
    /** receipt key → label; device token → until; disable proof → device token. */
    final Map<String, String> receiptKeys = new HashMap<>();
    final Map<String, Long> devices = new HashMap<>();
    final Map<String, String> proofs = new HashMap<>();
    final JSONArray shifts = new JSONArray(), invoices = new JSONArray();
    final Map<String, String> booked = new HashMap<>();
    public final List<JSONObject> receipts = new ArrayList<>();
    private HttpServer server;

    /** Starts the one portal of this process and points the app at it. */
    public static synchronized Portal start() throws Exception {
        if (running != null) return running;
        Portal p = new Portal();
        p.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        p.server.createContext("/", p::handle);
        p.server.start();
        System.setProperty("melvetix.portal", "http://127.0.0.1:" + p.server.getAddress().getPort());
        return running = p;
    }

    private Portal() throws Exception {
        // Around the clock of the run, on the quarter hour: a shift in Oerlikon that ended two
        // hours ago, started by hand in the portal; one at Bahnhofstrasse that runs now; the same
        // one tomorrow. Then two open invoices.
        long quarter = 15 * 60_000L, now = System.currentTimeMillis() / quarter * quarter;
        long[] starts = {now - 11 * 3_600_000L, now - 2 * 3_600_000L, now + 22 * 3_600_000L};
        for (int i = 0; i < starts.length; i++) {
            JSONObject shift = new JSONObject().put("job", "J-" + (400 + i)).put("start_ms", starts[i])
                    .put("first_ms", starts[i]).put("end_ms", starts[i] + 9 * 3_600_000L);
            if (i == 0) shift.put("title", "Reinigung").put("company", "Gamma Ltd").put("place", "Schaffhauserstrasse 350, Zürich")
                    .put("address_label", "Schaffhauserstrasse 350").put("lat", 47.4111).put("lon", 8.5446)
                    .put("manual_ms", starts[i] + 5 * 60_000L);
            else shift.put("title", "Hauswartung").put("company", "Alpha Beta AG").put("place", "Bahnhofstrasse 1, Zürich")
                    .put("address_label", "Bahnhofstrasse 1").put("lat", 47.3769).put("lon", 8.5417);
            shifts.put(shift);
        }
        invoices.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("revision", "1")
                .put("number", "RE-2026-0142").put("customer", "Alpha Beta AG").put("po", JSONObject.NULL)
                .put("currency", "CHF").put("cents", 125_000));
        invoices.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("revision", "1")
                .put("number", "INV-7781").put("customer", "Gamma Ltd").put("po", JSONObject.NULL)
                .put("currency", "EUR").put("cents", 48_000));
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            if (path.equals("/functions/v1/receipt-device-sync")) {
                String key = x.getRequestHeaders().getFirst("X-MelveTix-Receipt-Key");
                if (key == null || !receiptKeys.containsKey(key)) throw new Status(401);
                reply = x.getRequestMethod().equals("GET")
                        ? new JSONObject().put("owner", owner).put("label", receiptKeys.get(key))
                        : receipt(x.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String nonce = x.getRequestHeaders().getFirst("X-MelveTix-Nonce");
                if (path.equals("/auth/v1/token")) reply = signIn(in);
                else if (path.equals("/rest/v1/rpc/shift_plan")) reply = plan(in);
                else if (path.equals("/rest/v1/rpc/bank_credit")) reply = credit(in, nonce);
                else throw new Status(404);
            }
        } catch (Status e) {
            status = e.code;
            reply = "{\"error\":" + status + "}";
        } catch (Exception e) {
            status = 400;
            reply = JSONObject.quote(String.valueOf(e.getMessage()));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private JSONObject signIn(JSONObject in) throws Exception {
        if (!EMAIL.equalsIgnoreCase(in.getString("email")) || !PASSWORD.equals(in.getString("password")))
            throw new Status(401);
        String token = UUID.randomUUID().toString(), nonce = UUID.randomUUID().toString();
        tokens.put(token, owner);
        nonces.put(nonce, owner);
        if (in.has("receipt_key")) receiptKeys.put(in.getString("receipt_key"), in.optString("label", "Android"));
        return new JSONObject().put("access_token", token).put("owner", owner).put("nonce", nonce);
    }

    private JSONObject plan(JSONObject in) throws Exception {
        if (!tokens.containsKey(in.getString("token"))) throw new Status(401);
        return new JSONObject().put("owner", owner).put("shifts", shifts).put("saved", new JSONArray());
    }

    private JSONObject credit(JSONObject in, String nonce) throws Exception {
        String operation = in.getString("operation"), device = in.getString("device_key");
        JSONObject payload = in.getJSONObject("payload");
        JSONObject reply = new JSONObject();
        switch (operation) {
            case "enable": {
                // A fresh sign-in, and proofs of this phone's receipt key and schedule token.
                if (nonce == null || nonces.remove(nonce) == null) throw new Status(403);
                if (!hashes(receiptKeys.keySet()).contains(payload.getString("receipt"))
                        || !hashes(tokens.keySet()).contains(payload.getString("schedule")))
                    throw new Status(403);
                long until = System.currentTimeMillis() + 90L * 86_400_000L;
                devices.put(device, until);
                proofs.put(sha256("off:" + device), device);
                return reply.put("state", "enabled").put("owner", owner).put("until_ms", until);
            }
            case "disable":
                devices.remove(proofs.remove(device));
                return reply.put("state", "off");
            case "match":
            case "confirm": {
                Long until = devices.get(device);
                if (until == null || until < System.currentTimeMillis()) return reply.put("state", "revoked");
                String event = payload.getString("event");
                if (booked.containsKey(event)) return reply.put("state", "booked");
                if (operation.equals("confirm")) {
                    if (nonce == null || nonces.remove(nonce) == null) throw new Status(403);
                    JSONObject invoice = open(payload, payload.getString("invoice"));
                    if (invoice == null || !invoice.getString("revision").equals(payload.getString("revision")))
                        throw new Status(409);
                    invoice.put("paid", true);
                    booked.put(event, invoice.getString("id"));
                    return reply.put("state", "booked");
                }
                JSONArray items = new JSONArray();
                for (int i = 0; i < invoices.length(); i++) {
                    JSONObject invoice = open(payload, invoices.getJSONObject(i).getString("id"));
                    if (invoice != null) items.put(new JSONObject(invoice.toString()));
                }
                return items.length() > 5 ? reply.put("state", "many")
                        : reply.put("state", "matches").put("items", items);
            }
            default:
                throw new Status(400);
        }
    }

    /** The unpaid invoice with this id whose currency and amount equal the credit's. */
    private JSONObject open(JSONObject credit, String id) throws Exception {
        for (int i = 0; i < invoices.length(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (invoice.getString("id").equals(id) && !invoice.optBoolean("paid")
                    && invoice.getString("currency").equals(credit.getString("currency"))
                    && invoice.getLong("cents") == credit.getLong("cents")) return invoice;
        }
        return null;
    }

    private JSONObject receipt(String type, byte[] body) throws Exception {
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split("\r\n--" + boundary);
        JSONObject entry = null;
        byte[] pdf = null;
        for (String part : parts) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (head.contains("name=\"entry\""))
                entry = new JSONObject(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            else if (head.contains("name=\"pdf\"")) pdf = content.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (entry == null || pdf == null || !new String(pdf, 0, Math.min(4, pdf.length), StandardCharsets.ISO_8859_1).equals("%PDF"))
            throw new Status(400);
        if (!hex(MessageDigest.getInstance("SHA-256").digest(pdf)).equals(entry.optString("sha256"))
                || !owner.equals(entry.optString("owner"))) throw new Status(422);
        for (String field : new String[]{"id", "kind", "date", "currency", "amount"})
            if (entry.optString(field).isEmpty()) throw new Status(422);
        for (JSONObject posted : receipts)
            if (posted.getString("id").equals(entry.getString("id"))) return posted;
        JSONObject posted = new JSONObject().put("id", entry.getString("id")).put("owner", owner)
                .put("sha256", entry.getString("sha256")).put("state", "posted")
                .put("reference", String.format("BL-%04d", receipts.size() + 1)).put("entry", entry);
        receipts.add(posted);
        return posted;
    }

    private static List<String> hashes(Iterable<String> values) throws Exception {
        List<String> result = new ArrayList<>();
        for (String value : values) result.add(sha256(value));
        return result;
    }

    private static String sha256(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static final class Status extends Exception {
        final int code;
        Status(int code) { this.code = code; }
    }
}
