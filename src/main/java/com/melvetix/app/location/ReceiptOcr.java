/*
 * Reads the text of each receipt page in turn with ML Kit. The page texts are joined with form
 * feeds and passed to the bundled receipt-parser.js, which runs inside an offscreen WebView and
 * extracts fields. The results come back through Result. After close sets closed, every pending
 * callback returns without touching Result.
 */
package com.melvetix.app.location;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ReceiptOcr implements AutoCloseable {
    /**
     * Receives the recognized fields as JSON and a status message for the user.
     */
    interface Result { void finish(JSONObject fields, String status); }

    private final Activity activity;
    private final TextRecognizer recognizer =
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    private WebView parser;
    private boolean closed;

    ReceiptOcr(Activity activity) { this.activity = activity; }

    /**
     * Pages are numbered from 1. With pages below 1, parsing starts at once on empty text.
     */
    void read(ReceiptStore store, String receiptId, int pages, Result result) {
        readPage(store, receiptId, pages, 1, new StringBuilder(), result);
    }

    /**
     * The next page is requested only from the success listener, so pages are read one after
     * another on a shared StringBuilder.
     */
    private void readPage(ReceiptStore store, String receiptId, int pages, int page,
            StringBuilder text, Result result) {
        if (closed) return;
        if (page > pages) { parse(text.toString(), result); return; }
        try {
            InputImage image = InputImage.fromFilePath(activity,
                    Uri.fromFile(store.image(receiptId, page)));
            recognizer.process(image)
                    .addOnSuccessListener(visionText -> {
                        if (closed) return;
                        // The form feed marks page breaks. The customer pattern excludes it, so a
                        // match cannot run across pages.
                        text.append(visionText.getText()).append('\f');
                        readPage(store, receiptId, pages, page + 1, text, result);
                    })
                    .addOnFailureListener(failure -> fail(result));
        } catch (Exception failure) {
            fail(result);
        }
    }

    private void parse(String text, Result result) {
        if (closed) return;
        try (InputStream input = activity.getAssets().open("receipt-parser.js")) {
            String js = new String(ReceiptStore.bytes(input, 300000), StandardCharsets.UTF_8);
            // A WebView left from an earlier parse is destroyed before it is replaced.
            if (parser != null) parser.destroy();
            parser = new WebView(activity);
            parser.getSettings().setJavaScriptEnabled(true);
            // Network, file and content access are switched off, so the script can use only the
            // text passed in.
            parser.getSettings().setBlockNetworkLoads(true);
            parser.getSettings().setAllowFileAccess(false);
            parser.getSettings().setAllowContentAccess(false);
            // The script runs once the blank page has loaded, so window exists for readReceipt.
            parser.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    if (closed) return;
                    // JSONObject.quote turns the OCR text into a valid JavaScript string literal.
                    view.evaluateJavascript(js + "\nwindow.readReceipt("
                            + JSONObject.quote(text) + ")", value -> {
                        if (closed) return;
                        try {
                            // The callback value is the JSON-encoded return value of readReceipt,
                            // which must contain a "fields" object.
                            JSONObject fields = new JSONObject(value)
                                    .getJSONObject("fields");
                            Matcher customer = Pattern.compile(
                                    "(?im)(?:^|(?<=\\f))\\s*(?:Rechnungsempfänger|Bill to|Invoice recipient|Kunde|Customer)\\s*:\\s*([^\\r\\n\\f]{2,180})(?=$|\\f)")
                                    .matcher(text);
                            // Only take the customer when exactly one line names it.
                            if (customer.find()) {
                                // The trimmed match replaces any customer value the script
                                // produced.
                                String first = customer.group(1).trim();
                                if (!customer.find()) fields.put("customer", first);
                            }
                            result.finish(fields, fields.length() == 0
                                    ? "Keine eindeutigen Werte erkannt. Bitte ergänzen."
                                    : "Erkannte Angaben prüfen.");
                        } catch (Exception failure) { fail(result); }
                    });
                }
            });
            parser.loadDataWithBaseURL(null, "<!doctype html><title>Parser</title>",
                    "text/html", "UTF-8", null);
        } catch (Exception failure) {
            fail(result);
        }
    }

    private void fail(Result result) {
        if (closed) return;
        result.finish(new JSONObject(),
                "Texterkennung nicht verfügbar. Das Foto bleibt gespeichert.");
    }

    @Override public void close() {
        // closed is set first, so callbacks still in flight stop before the recognizer and WebView
        // are released.
        closed = true;
        recognizer.close();
        if (parser != null) { parser.destroy(); parser = null; }
    }
}
