/*
 * Decides whether a notification text reports exactly one unambiguous incoming amount and reduces
 * it to time, currency, cents and keyed, truncated SHA-256 tags, so the words themselves are not
 * kept. parse filters with keyword patterns, masks references, cuts the text at a balance keyword
 * and accepts only a single amount. score and rank later hash an invoice's number, derived RF and
 * QR references, order number and customer name with the same key, and look those hashes up among
 * a credit's tags and refs.
 */
package com.melvetix.app.location;

import android.util.Base64;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Erkennt eindeutige Geldeingangsavise und erzeugt daraus mit dem Schlüssel gehashte, gekürzte Tags. */
final class CreditParser {
    /** Basis-Geldeingangswörter. */
    private static final Pattern IN = Pattern.compile(
            "\\b(gutschrift|gutgeschrieben|zahlungseingang|geld erhalten|geldeingang|eingehende zahlung|zahlung erhalten|eingang einer zahlung|"
            + "credited|incoming (transfer|payment)|received (a )?(payment|transfer)|payment received|money received|"
            + "versement re[cç]u|cr[eé]dit[eé]e?|virement re[cç]u|accredito|"
            + "bonifico ricevuto|pagamento ricevuto)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /** Ambige, reversierte, erwartete, gesperrte oder mehrdeutige Benachrichtigungen ohne Fingerprint. */
    private static final Pattern OUT = Pattern.compile(
            "\\b(otp|tan|pin|passwor[td]|code|einmalcode|best[aä]tigungscode|sicherheitscode|aktivierung|login|anmeldung|freigabe|authentifizierung|"
            + "verification|verify|security|debit|d[eé]bit[eé]?|addebito|belastung|belastet|lastschrift|ausgang|ausgehend\\w*|abgebucht|"
            + "bezahlt|bankcode|sicherheitsnummer|"
            + "storno\\w*|r[uü]ckbuchung|abgelehnt|vorgemerkt|ausstehend|erwartet|"
            + "angek[uü]ndigt|"
            + "pending|expected|reversed|cancelled|declined|failed|keine?|nicht|not|saldoalarm)\\b"
            + "|https?://", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final String CUR = "(?:CHF|EUR|USD|GBP|CAD|AUD|SEK|NOK|DKK|PLN|CZK|JPY|SFR\\.?|FR\\.|€)";
    /**
     * Accepts one to three digits followed by groups of three separated by apostrophe, dot, comma
     * or space, or up to ten plain digits. A fraction is optional and may be one or two digits or
     * a dash.
     */
    private static final String NUM = "(?:\\d{1,3}(?:['., ]\\d{3}){1,3}|\\d{1,10})(?:[.,](?:\\d{1,2}|[-–—]))?";
    /**
     * The lookarounds stop matches inside longer numbers or words. Groups 1 and 2 hold currency
     * then number; groups 3 and 4 hold number then currency.
     */
    private static final Pattern MONEY = Pattern.compile(
            "(?<![\\p{L}\\d.,'])(?:(" + CUR + ")\\s*\\+?\\s*(" + NUM + ")"
            + "|(" + NUM + ")\\s*(" + CUR + "))(?![\\p{L}\\d]|[.,']\\d)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matches a minus sign before an amount, or between the currency and its digits.
     */
    private static final Pattern NEGATIVE = Pattern.compile("[-−–]\\s*(?:" + CUR + "\\s*)?\\d+(?:[.,']\\d+)*\\s*" + CUR
            + "|[-−–]\\s*" + CUR + "\\s*\\d|" + CUR + "\\s*[-−–]\\s*\\d", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern BALANCE = Pattern.compile("\\b(kontostand|kontosaldo|saldo|verf[uü]gbar\\w*|balance|solde|available)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Covers RE-style invoice numbers, RF references, and 27-digit references written as two
     * digits followed by five groups of five. A spaced short last RF group needs a digit, so a
     * following word such as "CHF" or "von" stays out of the reference.
     */
    private static final Pattern REF = Pattern.compile(
            "\\b(?:RE\\s*[-. /–—]?\\s*\\d{4}\\s*[-. /–—]?\\s*\\d{4,8}|RF\\d{2}(?: ?[A-Z0-9]{4}){1,5}(?:[A-Z0-9]{1,3}| (?=[A-Z]{0,2}\\d)[A-Z0-9]{1,3})?|\\d{2}(?: ?\\d{5}){5})\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern LABEL = Pattern.compile("\\b(?:rechnung(?:s?[- ]?(?:nummer|nr))?|invoice(?: (?:number|no))?)\\.?\\s*[:#]?\\s*(\\d{4}[-./ –—]?\\d{4,8})\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private static String compact(String value) { return value.toUpperCase(java.util.Locale.ROOT).replaceAll("[^A-Z0-9]", ""); }
    /**
     * Uppercases, strips accents and turns each run of other characters into one space;
     * "Zürich-Ost" becomes "ZURICH OST".
     */
    static String norm(String value) {
        return java.text.Normalizer.normalize(value.toUpperCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^A-Z0-9]+", " ").trim();
    }
    /**
     * Returns 0 for ambiguous separators. For example "1'234.50" gives 123450, "55.-" gives 5500,
     * "1.234" gives 123400 as a thousands group, and "1.2.3" gives 0.
     */
    private static long cents(String raw) {
        String n = raw.replace(" ", "").replace("'", "");
        // Schreibweise mit Strich statt Rappen/Cent: CHF 55.- => 55.00.
        n = n.replaceAll("[-–—]$", "00");
        int decimal = Math.max(n.lastIndexOf('.'), n.lastIndexOf(','));
        if (decimal >= 0 && n.length() - decimal <= 3) {
            String whole = n.substring(0, decimal);
            // Decimal separator; reject the same separator appearing earlier, as in 1.2.3.
            if (whole.indexOf(n.charAt(decimal)) >= 0) return 0;
            n = whole.replace(",", "").replace(".", "") + "." + n.substring(decimal + 1);
        } else if (decimal >= 0) { // separator is a thousands separator
            // Reject ambiguous separator soup such as 1,234.567 or 1.234,567.
            if (n.contains(",") && n.contains(".")) return 0;
            n = n.replace(",", "").replace(".", "");
        }
        return new BigDecimal(n).movePointRight(2).longValueExact();
    }

    /** Liefert Zeit, Währung, Betrag und gehashte Tags statt der Wörter der Bankbenachrichtigung. */
    static JSONObject parse(String candidate, String key, long created) throws Exception {
        // Texts longer than 1800 characters are rejected outright.
        if (candidate == null || candidate.length() > 1800) return null;
        // Typographic apostrophes and narrow or non-breaking spaces are mapped to the plain forms
        // that NUM accepts as thousands separators.
        String s = candidate.replace('\u2019', '\'').replace('\u02bc', '\'')
                .replace('\u00a0', ' ').replace('\u202f', ' ').replaceAll("\\s+", " ").trim();
        if (!IN.matcher(s).find() || OUT.matcher(s).find()) return null;
        if (s.toUpperCase(java.util.Locale.ROOT).contains("TEST-RE-")) return null; // Testbelege niemals importieren
        // References and labelled invoice numbers become " # " in scope only, so their digits
        // cannot be taken for amounts. Tags and refs are still built from s.
        String scope = REF.matcher(LABEL.matcher(s).replaceAll(" # ")).replaceAll(" # ");
        Matcher balance = BALANCE.matcher(scope);
        // "Gutschrift CHF 100.00 Saldo CHF 2'000.00" is cut before "Saldo", which leaves a single
        // amount.
        if (balance.find()) scope = scope.substring(0, balance.start());
        // Vor dem Saldo muss der Eingangsbegriff stehen, und es darf kein negativer Betrag vorkommen.
        if (!IN.matcher(scope).find() || NEGATIVE.matcher(scope).find()) return null;
        Matcher money = MONEY.matcher(scope);
        if (!money.find()) return null;
        String cur = (money.group(1) != null ? money.group(1) : money.group(4)).toUpperCase(java.util.Locale.ROOT);
        if (cur.equals("€")) cur = "EUR";
        // "FR." and "SFR." end with a dot and, like "SFR", are mapped to CHF.
        if (cur.endsWith(".") || cur.equals("SFR")) cur = "CHF";
        long amount = cents(money.group(2) != null ? money.group(2) : money.group(3));
        // A second match before the balance cut rejects the text, as do amounts below 1 cent or
        // above 999,999,999,999 cents.
        if (amount < 1 || amount > 999_999_999_999L || money.find()) return null; // genau ein Betrag erlaubt
        String n = norm(s);
        JSONObject tags = new JSONObject();
        String[] words = n.split(" ");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Tags every phrase of up to six consecutive words that starts within the first 110 words,
        // joined without spaces and 3 to 38 characters long. "INVOICE 4711 PAID" yields "INVOICE",
        // "INVOICE4711", "INVOICE4711PAID", "4711", "4711PAID" and "PAID".
        for (int i = 0; i < words.length && i < 110; i++) {
            String phrase = "";
            for (int j = i; j < words.length && j < i + 6; j++) {
                phrase += words[j];
                // Longer phrases starting at the same word would only grow, so the inner loop
                // stops at the first one over 38 characters.
                if (phrase.length() > 38) break;
                if (phrase.length() >= 3) tags.put(tag(md, key, phrase), true);
            }
        }
        JSONObject refs = new JSONObject();
        // Labelled numbers get an "RE" prefix, so "Rechnung 1234-5678" produces the same tag as an
        // invoice numbered "RE-1234-5678".
        Matcher rm = REF.matcher(s), lm = LABEL.matcher(s);
        while (rm.find()) refs.put(tag(md, key, compact(rm.group())), true);
        while (lm.find()) refs.put(tag(md, key, "RE" + compact(lm.group(1))), true);
        return new JSONObject().put("time", created).put("currency", cur).put("cents", amount)
                .put("tags", tags).put("refs", refs);
    }
    /**
     * Takes the first 12 bytes of SHA-256 over key, "|" and token, which gives 16 Base64
     * characters. Each digest call also resets md for the next use.
     */
    private static String tag(MessageDigest md, String key, String token) {
        return Base64.encodeToString(md.digest((key + "|" + token).getBytes(StandardCharsets.UTF_8)),
                0, 12, Base64.NO_PADDING | Base64.NO_WRAP);
    }
    /**
     * Keeps only hex digits, reads them as one number, takes it modulo 10^26, zero-pads it to 26
     * digits and appends a check digit computed by walking the table, for 27 digits in total.
     * Input without hex digits returns "".
     */
    static String qr(String raw) {
        String hex = raw.replaceAll("[^0-9a-fA-F]", "");
        if (hex.isEmpty()) return "";
        String digits = String.format(java.util.Locale.ROOT, "%026d",
                new BigInteger(hex, 16).mod(BigInteger.TEN.pow(26)));
        int[] table = {0, 9, 4, 6, 8, 2, 7, 1, 3, 5};
        int i = 0;
        for (char c : digits.toCharArray()) i = table[(i + (c - '0')) % 10];
        return digits + ((10 - i) % 10);
    }
    /**
     * Keeps the last 21 compacted characters, appends "RF00" and reduces the string modulo 97,
     * with letters counting as two digits (A is 10). The result is "RF", two check digits (98
     * minus the remainder) and the kept characters.
     */
    static String rf(String raw) {
        String reference = compact(raw);
        reference = reference.substring(Math.max(0, reference.length() - 21));
        String value = reference + "RF00";
        int remainder = 0;
        for (char c : value.toCharArray()) {
            int digit = Character.digit(c, 36);
            remainder = (remainder * (digit >= 10 ? 100 : 10) + digit) % 97;
        }
        return String.format(java.util.Locale.ROOT, "RF%02d", 98 - remainder) + reference;
    }
    /**
     * If the credit carries any refs, each one must equal the number, RF or QR tag of this
     * invoice, otherwise -1 is returned. Without refs the score falls through from 4 to 0 by
     * strength of the match.
     */
    static int score(JSONObject credit, JSONObject invoice, String key) throws Exception {
        JSONObject tags = credit.getJSONObject("tags");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        String number = compact(invoice.optString("number", ""));
        String po = invoice.isNull("po") ? "" : compact(invoice.optString("po"));
        JSONObject refs = credit.getJSONObject("refs");
        String numberTag = tag(md, key, number);
        String rfTag = tag(md, key, rf(number));
        String qrTag = tag(md, key, qr(invoice.getString("id")));
        if (refs.length() > 0) {
            java.util.Iterator<String> it = refs.keys();
            while (it.hasNext()) {
                String value = it.next();
                if (!value.equals(numberTag) && !value.equals(rfTag) && !value.equals(qrTag)) return -1;
            }
            return refs.has(numberTag) ? 4 : 3;
        }
        if (number.length() >= 4 && tags.has(numberTag)) return 4;
        if (tags.has(rfTag) || tags.has(qrTag)) return 3;
        // Eine Übereinstimmung der Bestellnummer ist ein schwächerer Hinweis.
        if (po.length() >= 4 && tags.has(tag(md, key, po))) return 2;
        // Legal-form words and spaces are removed, so "Alpha Beta AG" becomes "ALPHABETA", which
        // matches the joined phrase tags built in parse.
        String customer = invoice.isNull("customer") ? "" : norm(invoice.optString("customer", ""))
                .replaceAll("\\b(AG|SA|GMBH|SARL|LTD|INC|KG|LLC|SAGL)\\b", "").replace(" ", "");
        if (customer.length() >= 3 && tags.has(tag(md, key, customer))) return 1;
        return 0;
    }
    /** Sortiert Rechnungen nach Score; gibt es eine starke Referenz (ab 3), fallen schwächere weg. */
    static JSONArray rank(JSONObject credit, JSONArray invoices, String key) throws Exception {
        java.util.List<JSONObject> ranked = new java.util.ArrayList<>();
        boolean strongReferenceExists = false;
        for (int i = 0; i < invoices.length(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            int score = score(credit, invoice, key);
            if (score >= 0) {
                if (score >= 3) strongReferenceExists = true;
                ranked.add(invoice.put("score", score));
            }
        }
        // The sort is stable and descending, so invoices with equal scores keep their input order.
        Collections.sort(ranked, (left, right) -> Integer.compare(right.optInt("score"), left.optInt("score")));
        JSONArray result = new JSONArray();
        for (JSONObject invoice : ranked) {
            // Once any invoice scores 3 or more, invoices scoring below 3 are dropped from the
            // result.
            if (strongReferenceExists && invoice.optInt("score") < 3) continue;
            result.put(invoice);
        }
        return result;
    }
    private CreditParser() {}
}
