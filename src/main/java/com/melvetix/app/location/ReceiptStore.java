/*
 * Keeps each receipt in its own directory under receipts in the no-backup files area. The
 * directory is named by the receipt's UUID and holds entry.json, written through AtomicFile, plus
 * a PDF and numbered page-image paths. create() builds a draft and saves it at once. read() and
 * save() hold one class-wide lock, so separate instances do not interleave. list() loads every
 * stored entry with the newest first. validate() applies the field rules in a fixed order and
 * throws the German message of the first rule that fails.
 */
package com.melvetix.app.location;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Atomic local storage for receipts. */
final class ReceiptStore {
  /**
   * LIMIT is 10 MiB (10,485,760 bytes), the largest file that bytes(File) will load and the
   * largest PDF that is written or sent; MAX_PAGES caps the pages of one receipt.
   */
  static final int MAX_PAGES = 20, LIMIT = 10 * 1024 * 1024;
  final File root;

  ReceiptStore(Context context) {
    root = new File(context.getNoBackupFilesDir(), "receipts");
  }

  static void directory(File value) throws IOException {
    // Checking isDirectory first means an existing directory is not an error; mkdirs() returns
    // false when it cannot create the path.
    if (!value.isDirectory() && !value.mkdirs()) throw new IOException("Speicher nicht verfügbar.");
  }

  /**
   * Ids that UUID.fromString cannot parse throw IllegalArgumentException, and the directory name
   * is always the UUID's canonical text.
   */
  File dir(String id) { return new File(root, UUID.fromString(id).toString()); }
  File pdf(String id) { return new File(dir(id), "receipt.pdf"); }
  File image(String id, int page) { return new File(dir(id), "page-" + page + ".jpg"); }

  static byte[] bytes(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) { return bytes(in, LIMIT); }
  }

  static byte[] bytes(InputStream source, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024]; int read;
    while ((read = source.read(buffer)) != -1) {
      // The check runs before each write, so a file of exactly limit bytes loads; with 10,480,000
      // bytes buffered, a further 16,384-byte read reaches 10,496,384 and fails.
      if (output.size() + read > limit) throw new IOException("Datei zu gross.");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * New entries start as CHF drafts with zero pages, so validate() rejects them until at least one
   * page is recorded.
   */
  JSONObject create(String owner, String kind) throws Exception {
    JSONObject entry = new JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("owner", owner).put("kind", kind).put("state", "draft")
        .put("pages", 0).put("currency", "CHF").put("created", System.currentTimeMillis());
    save(entry); return entry;
  }

  JSONObject read(String id) throws Exception {
    synchronized (ReceiptStore.class) {
      AtomicFile file = new AtomicFile(new File(dir(id), "entry.json"));
      // AtomicFile.readFully falls back to entry.json.bak when one exists, so an interrupted save
      // still reads back the previous content.
      return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
    }
  }

  void save(JSONObject entry) throws Exception {
    synchronized (ReceiptStore.class) {
      File target = dir(entry.getString("id")); directory(target);
      AtomicFile file = new AtomicFile(new File(target, "entry.json"));
      FileOutputStream output = file.startWrite();
      // finishWrite commits the new file; on any error failWrite discards the partial write and
      // the error is rethrown.
      try { output.write(entry.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); }
      catch (Exception error) { file.failWrite(output); throw error; }
    }
  }

  List<JSONObject> list() throws Exception {
    List<JSONObject> out = new ArrayList<>(); File[] names = root.listFiles();
    // Directories that have only a .bak file are listed too, matching AtomicFile's recovery; a
    // directory whose name is not a UUID makes read, and so the whole list, throw.
    if (names != null) for (File name : names) if (name.isDirectory()
        && (new File(name, "entry.json").exists() || new File(name, "entry.json.bak").exists()))
      out.add(read(name.getName()));
    // Newest first; an entry without created counts as 0 and sorts last.
    out.sort((left, right) -> Long.compare(right.optLong("created"), left.optLong("created")));
    return out;
  }

  static final String[] CATEGORIES = {"Spesen","Fahrtkosten","Material","Versicherung","Weiterbildung","Sonstiges"};

  static boolean editable(JSONObject entry) {
    return Arrays.asList("draft","review","unassigned").contains(entry.optString("state"));
  }

  static BigDecimal money(JSONObject entry, String key) throws Exception {
    // Accepts a decimal comma, so "12,50" becomes 12.50; a missing or blank value gives null,
    // while "-5" or "1.234" throws.
    String value = entry.optString(key).trim().replace(',', '.');
    if (value.isEmpty()) return null;
    if (!value.matches("[0-9]{1,10}(\\.[0-9]{1,2})?"))
      throw new Exception("Beträge mit höchstens zwei Nachkommastellen eingeben.");
    return new BigDecimal(value);
  }

  static void validate(JSONObject entry) throws Exception {
    if (entry.optInt("pages") < 1) throw new Exception("Bitte mindestens eine Belegseite aufnehmen.");
    if (!Arrays.asList("expense","income").contains(entry.optString("kind")))
      throw new Exception("Buchungsart wählen.");
    boolean income = "income".equals(entry.optString("kind"));
    if (!income && !Arrays.asList(CATEGORIES).contains(entry.optString("category")))
      throw new Exception("Bitte die Ausgabenkategorie wählen.");
    if (income && entry.optString("customer").trim().isEmpty())
      throw new Exception("Bitte den Rechnungsempfänger ergänzen.");
    // Income entries need both date and paid_on; expenses need only date.
    for (String key : income ? new String[]{"date","paid_on"} : new String[]{"date"}) {
      String value = entry.optString(key);
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
      format.setLenient(false);
      // The pattern limits years to 2000 to 2099, and the strict parser rejects impossible days
      // such as 2024-02-30 by returning null.
      if (!value.matches("20[0-9]{2}-[0-9]{2}-[0-9]{2}") || format.parse(value, new ParsePosition(0)) == null)
        throw new Exception("Bitte ein gültiges Datum wählen.");
      // Text in yyyy-MM-dd form sorts in date order, so a string comparison with today's formatted
      // date rejects any payment date after today.
      if (key.equals("paid_on") && value.compareTo(format.format(new Date())) > 0)
        throw new Exception("Der Zahlungseingang liegt in der Zukunft.");
    }
    BigDecimal amount = money(entry, "amount"), net = money(entry, "net_amount"), tax = money(entry, "tax_amount");
    if (amount == null || amount.signum() <= 0) throw new Exception("Bitte einen positiven Bruttobetrag eingeben.");
    if (income && (net == null || net.signum() <= 0 || tax == null))
      throw new Exception("Für eine Einnahme bitte Netto und MWST-Betrag ergänzen.");
    // Checked only when both parts are present: net 100.00 plus tax 8.10 against a gross of 108.11
    // differs by 0.01 and passes, while a gross of 108.15 differs by 0.05 and fails.
    if (net != null && tax != null && net.add(tax).subtract(amount).abs().compareTo(new BigDecimal("0.02")) > 0)
      throw new Exception("Netto und MWST passen nicht zum Bruttobetrag.");
    if (!Arrays.asList("CHF","EUR").contains(entry.optString("currency")))
      throw new Exception("Währung prüfen.");
    String rates = entry.optString("tax_rates").trim();
    // The limit -1 keeps a trailing empty entry, so "8.1;" fails; "8.1; 2,6" passes, and "101"
    // fails because it exceeds 100.
    if (!rates.isEmpty()) for (String rate : rates.split(";", -1)) {
      String value = rate.trim().replace(',', '.');
      if (!value.matches("[0-9]{1,3}(\\.[0-9]{1,3})?") || new BigDecimal(value).compareTo(BigDecimal.valueOf(100)) > 0)
        throw new Exception("MWST-Sätze prüfen.");
    }
  }
}
