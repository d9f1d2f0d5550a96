/*
 * Sends receipts over HTTPS to a single endpoint: a GET carrying the key header finds which owner
 * and label the key belongs to, and a multipart POST uploads one receipt's whitelisted fields with
 * its PDF. Status codes map to the exception types drain acts on: SecurityException for 401 or 403
 * revokes the link, Rejected for 400, 409, 413 or 422 moves the receipt to review, and any other
 * failure is a plain IOException that leads to a retry. An upload counts as done only when the
 * reply echoes the receipt id, owner, PDF SHA-256 and a posted state.
 */
package com.melvetix.app.location;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class ReceiptTransport implements ReceiptSync.Transport {
    private static final String ENDPOINT =
            System.getProperty("melvetix.portal", "https://portal.example") + "/functions/v1/receipt-device-sync";
    /**
     * Fixed per instance; the credential travels as a request header.
     */
    final String owner, credential;

    ReceiptTransport(String owner, String credential) {
        this.owner = owner;
        this.credential = credential;
    }

    /**
     * Returns the parsed body on 200 and null on 401; any other status throws IOException. The
     * body is read with a 2048-byte limit through ReceiptStore.bytes.
     */
    static JSONObject resolveIdentity(String credential) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            // A redirect is not followed; its status is not 200, so it throws.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(12_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("X-MelveTix-Receipt-Key", credential);
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) return null;
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Freigabe zurzeit nicht erreichbar.");
            try (InputStream stream = c.getInputStream()) {
                JSONObject body = new JSONObject(new String(ReceiptStore.bytes(stream, 2048),
                        StandardCharsets.UTF_8));
                // Throws unless the owner is a UUID, which drain treats as a retry.
                UUID.fromString(body.getString("owner"));
                return body;
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Streams the file in 32 KiB chunks and returns the SHA-256 as 64 lowercase hex digits.
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            int read;
            while ((read = stream.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // %02x on a negative byte adds 256, so -1 formats as ff.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value));
        return hex.toString();
    }

    @Override public String send(JSONObject receipt, File file) throws Exception {
        String id = receipt.getString("id");
        String sha256 = digest(file);
        // Empty files, files over 10 MiB (10 × 1024 × 1024 = 10,485,760 bytes) and receipts of
        // another owner are rejected without contacting the portal.
        if (file.length() <= 0 || file.length() > ReceiptStore.LIMIT || !owner.equals(receipt.getString("owner")))
            throw new Rejected("Beleg und Kontoverbindung prüfen.");
        JSONObject entry = new JSONObject();
        // Only these fields are sent, each copied with getString, so numeric values go out as
        // strings.
        for (String key : new String[]{"id", "owner", "kind", "category", "date",
                "paid_on", "currency", "amount", "net_amount", "tax_amount",
                "tax_rates", "customer", "supplier", "receipt_number",
                "description", "job_id"})
            if (receipt.has(key)) entry.put(key, receipt.getString(key));
        entry.put("sha256", sha256);

        // Random boundary, so it cannot collide with the entry JSON or the PDF bytes in practice.
        String boundary = "MelveTix" + UUID.randomUUID().toString().replace("-", "");
        // First part holds the entry JSON; the second part's headers come right before the raw PDF
        // bytes.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"entry\"\r\n\r\n"
                + entry + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; "
                + "name=\"pdf\"; filename=\"receipt.pdf\"\r\nContent-Type: application/pdf\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // Closing delimiter of the multipart body.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        HttpURLConnection c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            c.setConnectTimeout(12_000); c.setReadTimeout(45_000);
            c.setInstanceFollowRedirects(false); c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setRequestProperty("X-MelveTix-Receipt-Key", credential);
            // Must equal the bytes actually written: head, then the file as it is streamed, then
            // tail.
            c.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
            try (OutputStream out = c.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(head);
                byte[] buffer = new byte[32_768]; int read;
                while ((read = in.read(buffer)) >= 0) {
                    // An interrupted thread aborts the upload with an InterruptedIOException,
                    // which drain treats as a retry.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    out.write(buffer, 0, read);
                }
                out.write(tail);
            }
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                throw new SecurityException("Die Belegverbindung muss erneut bestätigt werden.");
            // 413 and 422 have no named constants in HttpURLConnection.
            if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_CONFLICT
                    || status == 413 || status == 422)
                throw new Rejected("Der Beleg benötigt eine Prüfung. Bitte Job, Referenz und Beträge prüfen.");
            // Both 200 and 201 count as accepted.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED)
                throw new IOException("Portal zurzeit nicht erreichbar.");
            try (InputStream stream = c.getInputStream()) {
                JSONObject ack = new JSONObject(new String(ReceiptStore.bytes(stream, 8192),
                        StandardCharsets.UTF_8));
                // A reply that does not echo this exact receipt, owner and file hash in the posted
                // state is not treated as a booking.
                if (!id.equals(ack.optString("id")) || !owner.equals(ack.optString("owner"))
                        || !sha256.equals(ack.optString("sha256"))
                        || !"posted".equals(ack.optString("state")))
                    throw new IOException("Buchung noch nicht bestätigt.");
                // This reference becomes the ack stored on the receipt; a missing one throws and
                // leads to a retry.
                return ack.getString("reference");
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Subclasses IOException so callers without a dedicated catch still see an I/O failure; drain
     * catches it first to move the receipt to review.
     */
    static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }
}
