/*
 * Edits one receipt draft held as a JSON object loaded from ReceiptStore by the intent's "id"
 * extra, and rebuilds the whole screen from that object each time draw() runs. Input widgets write
 * straight into the object through set() or manual(), and set() restarts a 200 ms save on the main
 * looper. Photos from the camera or the picker pass through a single temporary file and are
 * imported as the next numbered page. Each new or edited page starts ReceiptOcr, which fills only
 * fields the user has not touched. submit() validates, builds a PDF off the UI thread, then sets
 * the final state and closes the screen.
 */
package com.melvetix.app.location;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.melvetix.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiptEditor extends ReceiptScreen {
    /**
     * Request codes that tell camera results from picker results in onActivityResult; any other
     * code is ignored there.
     */
    private static final int CAMERA = 41;
    private static final int PICK = 42;
    private ReceiptStore store;
    private String id;
    /**
     * Null until store.read succeeds in onCreate, so persist and onActivityResult check it before
     * use.
     */
    private JSONObject doc;
    private String feedback = "";
    /**
     * One-based index of the page shown; draw() clamps it into 1..pages before use.
     */
    private int selected = 1;
    /**
     * Set while OCR or a submit is running, so neither can start twice; cleared in the OCR
     * callback, after a failed submit, or never after a successful submit because the screen
     * finishes.
     */
    private boolean busy = false;
    /**
     * Assigned by draw() only when there is at least one page; ocr() relabels it while reading.
     */
    private Button readButton;
    private ReceiptOcr reader;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Saves only while ReceiptStore.editable(doc) holds, so a draft already moved to a
     * non-editable state is not rewritten; save errors are shown as a notice, not thrown.
     */
    private final Runnable persist = () -> {
        try {
            if (doc != null && ReceiptStore.editable(doc)) store.save(doc);
        } catch (Exception error) {
            notice(error.getMessage());
        }
    };
    private final Map<String, EditText> inputs = new HashMap<>();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new ReceiptStore(this);
        id = getIntent().getStringExtra("id");
        try {
            doc = store.read(id);
            // A draft with an empty owner is accepted; a non-empty owner must equal
            // ReceiptLink.draftOwner, otherwise the thrown error ends in the catch below, which
            // closes the screen.
            if (!doc.optString("owner").isEmpty() && !doc.optString("owner").equals(ReceiptLink.draftOwner(this)))
                throw new IOException("Konto prüfen.");
            // An editable document in any other state is reset to "draft" and saved at once,
            // before any widget is built.
            if (ReceiptStore.editable(doc) && !"draft".equals(doc.optString("state"))) {
                doc.put("state", "draft");
                store.save(doc);
            }
            // A fresh start shows the last page, with at least 1 so a page-less draft still gets a
            // valid index; a recreated activity restores the page saved in onSaveInstanceState.
            selected = saved == null ? Math.max(1, doc.optInt("pages")) : saved.getInt("page", 1);
            draw();
        } catch (Exception error) {
            notice(t("Entwurf nicht verfügbar.", "Draft unavailable."));
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle value) {
        super.onSaveInstanceState(value);
        // Stores the page index, then flushes any edits still waiting on the debounced save.
        value.putInt("page", selected);
        persist.run();
    }

    @Override
    public void onPause() {
        // Cancels the pending delayed save and runs it now, so edits typed within the last 200 ms
        // are written before the activity pauses.
        handler.removeCallbacks(persist);
        persist.run();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the OCR reader, if one was ever created, and drops any queued save; onPause has
        // already flushed it.
        if (reader != null) reader.close();
        handler.removeCallbacks(persist);
        super.onDestroy();
    }

    /**
     * Each call restarts the 200 ms timer, so three keystrokes 50 ms apart cause one save, 200 ms
     * after the last. JSONObject.put with a String only fails for a null key, hence the rethrow as
     * an unchecked error.
     */
    private void set(String key, String value) {
        try {
            doc.put(key, value);
            handler.removeCallbacks(persist);
            handler.postDelayed(persist, 200);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Besides storing the value, marks the key true in the "edited" object, created on first use,
     * so later OCR results skip this field.
     */
    private void manual(String key, String value) {
        set(key, value);
        try {
            JSONObject edited = doc.optJSONObject("edited");
            if (edited == null) doc.put("edited", edited = new JSONObject());
            edited.put(key, true);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Adds a label and a one-line field bound to doc[key]. digits picks the decimal number
     * keyboard, and max caps the length through a LengthFilter. The text is set before the watcher
     * is attached, so filling in the stored value does not mark the field as edited.
     */
    private void input(LinearLayout parent, String key, String label, boolean digits, int max) {
        text(parent, label, 14, true);
        EditText value = new EditText(this);
        value.setTextSize(16);
        value.setTextColor(ink);
        value.setSingleLine();
        value.setInputType(digits ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT);
        value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        value.setBackground(bg(paper, line, 7));
        value.setPadding(dp(10), dp(7), dp(10), dp(7));
        value.setMinHeight(dp(44));
        value.setContentDescription(label);
        value.setText(doc.optString(key));
        parent.addView(value);
        inputs.put(key, value);
        value.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every character change is stored and marked edited, including changes made by
                // OCR through setText on these fields, if any.
                manual(key, text.toString());
            }

            public void afterTextChanged(Editable value) {
            }
        });
    }

    /**
     * values and labels are parallel lists: labels are shown and values are stored. A stored value
     * not found in values gives indexOf -1, which is clamped to position 0.
     */
    private void choices(LinearLayout parent, String key, String label, List<String> values, List<String> labels) {
        text(parent, label, 14, true);
        Spinner choice = new Spinner(this);
        choice.setContentDescription(label);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        choice.setAdapter(adapter);
        choice.setSelection(Math.max(0, values.indexOf(doc.optString(key))));
        choice.setMinimumHeight(dp(44));
        parent.addView(choice);
        choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> view, View child, int position, long item) {
                // The selection event also fires for the initial selection, so the equality test
                // keeps that from counting as a manual edit when it matches the stored value; a
                // stored value not in the list, clamped to position 0, takes that value unedited.
                if (position == 0 && !values.contains(doc.optString(key))) set(key, values.get(position));
                else if (!values.get(position).equals(doc.optString(key))) manual(key, values.get(position));
            }

            public void onNothingSelected(AdapterView<?> view) {
            }
        });
    }

    /**
     * The row's button action is an empty lambda because the click listener is replaced right
     * after. The label shows the stored date or a "choose" prompt.
     */
    private void date(LinearLayout parent, String key, String label) {
        String value = doc.optString(key);
        Button row = button(parent, label + " · " + (value.isEmpty() ? t("Wählen", "Choose") : value), paper, () -> {
        });
        row.setOnClickListener(ignored -> {
            Calendar calendar = Calendar.getInstance();
            // The picker opens at the stored yyyy-MM-dd date; a missing or unparsable value is
            // ignored and the calendar stays at today.
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd",
                        Locale.ROOT).parse(doc.getString(key)));
            } catch (Exception ignoredDate) {
            }
            new DatePickerDialog(this,
                    (picker, year, month, day) -> {
                        // DatePickerDialog months are zero-based, so month index 0 is written as
                        // "01" and index 11 as "12".
                        String picked = String.format(Locale.ROOT, "%04d-%02d-%02d",
                                year, month + 1, day);
                        manual(key, picked);
                        row.setText(label + " · " + picked);
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    /**
     * Only the exact kind "income" counts as income; a missing or other kind is treated as an
     * expense.
     */
    private boolean income() {
        return "income".equals(doc.optString("kind"));
    }

    private void draw() {
        // Scroll position is read before page() rebuilds the layout and is restored after layout
        // at the end of draw().
        int top = scroll == null ? 0 : scroll.getScrollY();
        inputs.clear();
        page(income() ? t("Einnahme erfassen", "New income")
                : t("Ausgabe erfassen", "New expense"), status(doc.optString("state")));
        // Gives focus to the container, so the first EditText does not take focus on each rebuild.
        body.setFocusableInTouchMode(true);
        body.requestFocus();
        // A non-editable document shows only a summary card with number, currency and amount, and
        // no editing widgets.
        if (!ReceiptStore.editable(doc)) {
            text(card(""), doc.optString("receipt_number") + " · " + doc.optString("currency")
                    + " " + doc.optString("amount"), 18, true);
            return;
        }
        LinearLayout pageArea = card(t("Belegseiten", "Receipt pages"), R.drawable.ic_hw_receipt);
        int pages = doc.optInt("pages");
        if (pages > 0) {
            // For example, selected 5 with 3 pages becomes 3, and selected 0 becomes 1.
            selected = Math.max(1, Math.min(selected, pages));
            // Holds a fixed copy of the page number for the listeners below, since selected
            // changes when paging.
            int current = selected;
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackground(bg(0xFFE8EEEC, 0, 8));
            image.setContentDescription(t("Belegseite ", "Receipt page ") + current);
            try {
                // A failure to load the page image is shown as feedback text instead of stopping
                // the rebuild.
                image.setImageBitmap(ReceiptImages.load(store.image(id, current), 720));
            } catch (Exception error) {
                feedback = error.getMessage();
            }
            pageArea.addView(image,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(155)));
            // After the page editor finishes, the screen is redrawn and OCR runs again on the
            // changed image.
            image.setOnClickListener(ignored -> ReceiptPageEditor.open(this, store.image(id, current), () -> {
                feedback = "";
                draw();
                ocr();
            }));
            LinearLayout change = new LinearLayout(this);
            change.setGravity(Gravity.CENTER);
            pageArea.addView(change);
            if (current > 1) {
                Button back = new Button(this);
                back.setText("‹");
                back.setContentDescription(t("Vorherige Seite", "Previous page"));
                change.addView(back);
                back.setOnClickListener(ignored -> {
                    selected--;
                    draw();
                });
            }
            text(change, t("Seite ", "Page ") + current + " / " + pages, 14, true);
            if (current < pages) {
                Button next = new Button(this);
                next.setText("›");
                next.setContentDescription(t("Nächste Seite", "Next page"));
                change.addView(next);
                next.setOnClickListener(ignored -> {
                    selected++;
                    draw();
                });
            }
            button(pageArea, t("Zuschneiden / drehen", "Crop / rotate"), paper, () ->
                    ReceiptPageEditor.open(this, store.image(id, current), () -> {
                feedback = "";
                draw();
                ocr();
            }));
            // Removal is offered only on the last page, so page numbers stay contiguous from 1.
            if (current == pages) {
                button(pageArea, t("Letzte Seite entfernen", "Remove last page"), paper, () ->
                        new AlertDialog.Builder(this)
                        .setMessage(t("Letzte Belegseite entfernen?", "Remove the last page?"))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (dialog, ignored) -> {
                            try {
                                // The new count is saved before the image file is deleted;
                                // selected-- then points at the new last page.
                                doc.put("pages", pages - 1);
                                store.save(doc);
                                store.image(id, pages).delete();
                                selected--;
                                draw();
                            } catch (Exception error) {
                                notice(error.getMessage());
                            }
                        }).show());
            }
        }
        // The 20-page limit here matches the check in onActivityResult, which rejects a 21st
        // import.
        if (pages < ReceiptStore.MAX_PAGES) {
            button(pageArea, t(pages == 0 ? "Beleg fotografieren" : "Weitere Seite fotografieren",
                    pages == 0 ? "Photograph receipt" : "Photograph another page"),
                    pages == 0 ? yellow : paper, this::photo);
            button(pageArea, t("Foto vom Handy wählen", "Choose a photo"), paper, () -> {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(pick, PICK);
                } catch (ActivityNotFoundException error) {
                    notice(t("Keine Fotoauswahl verfügbar.", "Photo picker unavailable."));
                }
            });
        }
        if (pages > 0) {
            readButton = button(pageArea, t("Belegdaten auslesen", "Read receipt details"), yellow, this::ocr);
        }
        if (!feedback.isEmpty()) text(pageArea, feedback, 14, true);
        LinearLayout fields = card(t("Belegdaten", "Receipt details"), R.drawable.ic_hw_report);
        // Expense drafts get a category spinner whose first entry is the empty value. Entries 1 to
        // 6 pair ReceiptStore.CATEGORIES[0..5] with the German and English names at the same
        // index.
        if (!income()) {
            List<String> values = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            values.add("");
            labels.add(t("Kategorie wählen", "Choose a category"));
            String[] namesDe = {"Spesen", "Mobilität (Fahrtkosten)", "Material",
                    "Versicherung", "Weiterbildung", "Sonstiges"};
            String[] namesEn = {"Expenses", "Travel and transport", "Materials",
                    "Insurance", "Training", "Other"};
            for (int i = 0; i < 6; i++) {
                values.add(ReceiptStore.CATEGORIES[i]);
                labels.add(t(namesDe[i], namesEn[i]));
            }
            choices(fields, "category", t("Ausgabenkategorie", "Expense category"), values, labels);
        }
        date(fields, "date", t("Belegdatum", "Receipt date"));
        if (income()) date(fields, "paid_on", t("Zahlungseingang", "Payment received"));
        // Income stores the counterparty under "customer", expenses under "supplier".
        input(fields, income() ? "customer" : "supplier",
                income() ? t("Rechnungsempfänger", "Invoice recipient") : t("Lieferant", "Supplier"),
                false, 180);
        input(fields, "receipt_number", t("Rechnungs- / Belegnummer", "Invoice / receipt number"), false, 100);
        input(fields, "description", t("Beschreibung", "Description"), false, 500);
        LinearLayout amounts = card(t("Beträge", "Amounts"), R.drawable.ic_hw_wallet);
        choices(amounts, "currency", t("Währung", "Currency"),
                Arrays.asList("CHF", "EUR"), Arrays.asList("CHF", "EUR"));
        input(amounts, "net_amount", t("Netto", "Net"), true, 16);
        // Uses the text keyboard, unlike the amount fields, and allows up to 120 characters.
        input(amounts, "tax_rates", t("MWST-Satz (%)", "VAT rate (%)"), false, 120);
        input(amounts, "tax_amount", t("MWST-Betrag", "VAT amount"), true, 16);
        input(amounts, "amount", t("Brutto", "Gross"), true, 16);
        if (!income()) jobs(card(t("Projekt", "Project"), R.drawable.ic_hw_work));
        if (!doc.optString("problem").isEmpty()) text(body, doc.optString("problem"), 14, true);
        button(body, t("Auf dem Handy speichern", "Save on this phone"),
                income() ? green : yellow, this::submit);
        // Posted so the scroll runs after the rebuilt views are laid out; scrolling at once would
        // clamp to the empty content.
        scroll.post(() -> scroll.scrollTo(0, top));
    }

    /**
     * Job entries come from the tracker's stored "shifts" only when the draft's owner equals the
     * tracker's stored owner, and each job id is listed once. A job_id already on the draft but
     * not in that list is kept with a generic label, so opening the screen does not lose it.
     */
    private void jobs(LinearLayout parent) {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        values.add("");
        labels.add(t("Ohne Jobzuordnung", "No job assigned"));
        String owner = doc.optString("owner");
        SharedPreferences preferences = Tracker.prefs(this);
        if (!owner.isEmpty() && owner.equals(preferences.getString("owner", ""))) {
            JSONArray shifts = Tracker.readList(preferences, "shifts");
            for (int index = 0; index < shifts.length(); index++) {
                JSONObject shift = shifts.optJSONObject(index);
                if (shift == null || values.contains(shift.optString("job"))) continue;
                values.add(shift.optString("job"));
                labels.add(shift.optString("title"));
            }
        }
        if (!doc.optString("job_id").isEmpty() && !values.contains(doc.optString("job_id"))) {
            values.add(doc.optString("job_id"));
            labels.add(t("Bisher zugeordneter Job", "Previously assigned job"));
        }
        choices(parent, "job_id", t("Job (optional)", "Job (optional)"), values, labels);
    }

    /**
     * One temporary file per draft id, shared by camera capture and picker copy; it is deleted
     * after each result.
     */
    private File capture() {
        return new File(new File(getFilesDir(), "receipt-camera"), id + ".jpg");
    }

    /**
     * The directory and an empty file are created first so FileProvider can build a URI for them.
     * The ClipData carries the read and write grant flags to the camera app for the output URI.
     * Any failure here suggests the photo picker instead.
     */
    private void photo() {
        try {
            ReceiptStore.directory(capture().getParentFile());
            new FileOutputStream(capture()).close();
            Uri output = FileProvider.getUriForFile(this,
                    "com.melvetix.app.receipt-camera", capture());
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            camera.setClipData(ClipData.newRawUri("Beleg", output));
            startActivityForResult(camera, CAMERA);
        } catch (Exception error) {
            notice(t("Kamera nicht verfügbar. Du kannst ein Foto auswählen.",
                    "Camera unavailable. Choose a photo instead."));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if ((request != CAMERA && request != PICK) || doc == null) return;
        // Write access given to the camera app is revoked whether or not the capture succeeded.
        if (request == CAMERA) revokeUriPermission(
                FileProvider.getUriForFile(this,
                        "com.melvetix.app.receipt-camera", capture()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A cancelled or failed result discards the temporary file and adds no page.
        if (result != RESULT_OK) {
            capture().delete();
            return;
        }
        try {
            if (request == PICK) {
                if (data == null || data.getData() == null) {
                    capture().delete();
                    return;
                }
                ReceiptStore.directory(capture().getParentFile());
                // Copies the picked image into the temporary file and aborts once more than 40 ×
                // 1024 × 1024 = 41,943,040 bytes have been read; the check runs before each write,
                // so at most that plus one 16 KiB buffer reaches the file.
                try (InputStream input = getContentResolver().openInputStream(data.getData());
                     OutputStream output = new FileOutputStream(capture())) {
                    byte[] buffer = new byte[16384];
                    int total = 0;
                    for (int length; (length = input.read(buffer)) != -1; output.write(buffer, 0, length)) {
                        total += length;
                        if (total > 40 * 1024 * 1024) throw new IOException("Foto zu gross.");
                    }
                }
            }
            // The page is imported before the count is raised and saved, so a failed import leaves
            // the page count unchanged. The finally block removes the temporary file on every
            // path.
            int next = doc.optInt("pages") + 1;
            if (next > ReceiptStore.MAX_PAGES) throw new IOException("Maximal 20 Seiten.");
            ReceiptImages.importPhoto(capture(), store.image(id, next));
            doc.put("pages", next);
            store.save(doc);
            selected = next;
            draw();
            ocr();
        } catch (Exception error) {
            notice(error.getMessage());
        } finally {
            capture().delete();
        }
    }

    /**
     * Recursively enables or disables a view and all its descendants. It is only called with true;
     * the controls come back because draw() rebuilds them as new, enabled views.
     */
    private void lock(View child, boolean running) {
        if (child instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) child;
            for (int index = 0; index < group.getChildCount(); index++)
                lock(group.getChildAt(index), running);
        }
        child.setEnabled(!running);
    }

    private void ocr() {
        // Does nothing while a read or submit is running, or when there are no pages to read.
        if (busy || doc.optInt("pages") == 0) return;
        busy = true;
        lock(body, true);
        if (readButton != null) readButton.setText(t("Liest auf dem Handy …", "Reading on this phone …"));
        // Any earlier reader is closed before a new one is created for this run.
        if (reader != null) reader.close();
        reader = new ReceiptOcr(this);
        reader.read(store, id, doc.optInt("pages"), (values, status) -> {
            // Results arriving after the activity is finishing are dropped, leaving doc unchanged.
            if (isFinishing() || isDestroyed()) return;
            JSONObject edited = doc.optJSONObject("edited");
            JSONObject previous = doc.optJSONObject("recognised");
            // Fields edited by hand are kept; values recognised earlier but missing now are cleared.
            for (String key : new String[]{"supplier", "customer", "receipt_number", "description",
                    "date", "amount", "net_amount", "tax_amount", "tax_rates", "currency"}) {
                // For example, if "tax_amount" was recognised last time, is missing now and was
                // not edited, it becomes empty. Currency is never cleared this way, so an earlier
                // currency stays.
                if (edited != null && edited.optBoolean(key)) continue;
                if (values.has(key)) set(key, values.optString(key));
                else if (previous != null && previous.has(key) && !key.equals("currency")) set(key, "");
            }
            try {
                // Stores this run's values as "recognised", so the next run can tell which fields
                // came from OCR.
                doc.put("recognised", values);
            } catch (JSONException ignored) {
            }
            feedback = status;
            busy = false;
            // Saves at once instead of waiting for the delay, then redraws, which also brings the
            // controls back from lock().
            persist.run();
            draw();
        });
    }

    private void submit() {
        if (busy) return;
        try {
            // A validation failure throws before anything is locked and is shown in a dialog by
            // the outer catch.
            ReceiptStore.validate(doc);
            persist.run();
            busy = true;
            lock(body, true);
            // The page count is read on the UI thread before the worker thread starts.
            int pages = doc.optInt("pages");
            new Thread(() -> {
                try {
                    ReceiptImages.pdf(store, id, pages);
                    runOnUiThread(() -> {
                        try {
                            String linked = ReceiptLink.owner(this);
                            // The draft is queued only when a linked owner exists and equals the
                            // draft's owner; otherwise it is marked "unassigned" and no upload is
                            // scheduled.
                            boolean live = !linked.isEmpty() && linked.equals(doc.optString("owner"));
                            // Drops any pending delayed save before the final save writes the new
                            // state and removes "problem".
                            handler.removeCallbacks(persist);
                            doc.put("state", live ? "queued" : "unassigned").remove("problem");
                            store.save(doc);
                            if (live) ReceiptLink.schedule(this);
                            notice(t("Beleg auf dem Handy gespeichert.", "Receipt saved on this phone."));
                            finish();
                        } catch (Exception error) {
                            // On failure busy is cleared and draw() rebuilds the screen with
                            // enabled controls, so the user can retry.
                            busy = false;
                            draw();
                            notice(error.getMessage());
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        busy = false;
                        draw();
                        notice(error.getMessage());
                    });
                }
            }).start();
        } catch (Exception error) {
            new AlertDialog.Builder(this).setMessage(error.getMessage())
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
