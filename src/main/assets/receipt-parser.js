/*
 * Reads the recognised text of a receipt (pages separated by form feeds) and returns
 * {fields: {...}} with only the values it found: supplier, receipt_number, description,
 * date (yyyy-MM-dd), amount, net_amount, tax_amount (plain decimals with a point),
 * tax_rates ("8.1; 2.6"), currency (CHF or EUR). German and English receipts.
 */
window.readReceipt = function (text) {
  var fields = {};
  var lines = String(text).split(/[\r\n\f]+/).map(function (l) { return l.trim(); })
      .filter(function (l) { return l.length > 0; });
  var number = "([0-9]{1,3}(?:['’ .,][0-9]{3})*(?:[.,][0-9]{2})|[0-9]+(?:[.,][0-9]{2}))";

  function money(raw) {
    var s = raw.replace(/['’ ]/g, "");
    var decimal = s.charAt(s.length - 3);
    s = s.slice(0, -3).replace(/[.,]/g, "") + "." + s.slice(-2);
    return decimal === "." || decimal === "," ? String(Number(s).toFixed(2)) : null;
  }

  function find(pattern) {
    for (var i = 0; i < lines.length; i++) {
      var m = lines[i].match(pattern);
      if (m) return m;
    }
    return null;
  }

  function lastAmount(pattern) {
    var found = null;
    for (var i = 0; i < lines.length; i++) {
      if (!pattern.test(lines[i])) continue;
      var all = lines[i].match(new RegExp(number, "g"));
      if (all) found = money(all[all.length - 1]);
    }
    return found;
  }

  if (/\bEUR\b|€/.test(text)) fields.currency = "EUR";
  else if (/\bCHF\b|\bFr\./.test(text)) fields.currency = "CHF";

  var total = lastAmount(/^(total|gesamt|summe|betrag|amount due|zu bezahlen|endbetrag)\b/i);
  if (total) fields.amount = total;
  var net = lastAmount(/^(netto|net|subtotal|zwischensumme)\b/i);
  if (net) fields.net_amount = net;
  var tax = lastAmount(/^(mwst|mwst\.|ust|vat|tax|mehrwertsteuer)\b/i);
  if (tax) fields.tax_amount = tax;

  var rates = [];
  for (var i = 0; i < lines.length; i++) {
    var r = lines[i].match(/([0-9]{1,2}(?:[.,][0-9]{1,2})?)\s*%/);
    if (r && /mwst|ust|vat|tax|steuer/i.test(lines[i])) {
      var rate = String(Number(r[1].replace(",", ".")));
      if (rates.indexOf(rate) < 0) rates.push(rate);
    }
  }
  if (rates.length) fields.tax_rates = rates.join("; ");

  var d = find(/\b([0-3]?[0-9])\.([01]?[0-9])\.(20[0-9]{2})\b/);
  if (d) fields.date = d[3] + "-" + ("0" + d[2]).slice(-2) + "-" + ("0" + d[1]).slice(-2);
  else if ((d = find(/\b(20[0-9]{2})-([01][0-9])-([0-3][0-9])\b/))) fields.date = d[1] + "-" + d[2] + "-" + d[3];
  else if ((d = find(/\b([0-3]?[0-9])\/([01]?[0-9])\/(20[0-9]{2})\b/)))
    fields.date = d[3] + "-" + ("0" + d[2]).slice(-2) + "-" + ("0" + d[1]).slice(-2);

  var n = find(/(?:beleg|rechnung|quittung|receipt|invoice|bon)\s*(?:nr\.?|nummer|no\.?|number|#)\s*:?\s*([A-Za-z0-9][A-Za-z0-9\-\/]{1,40})/i);
  if (n) fields.receipt_number = n[1];

  if (lines.length && !new RegExp(number).test(lines[0])) fields.supplier = lines[0];
  var item = find(/^(?:artikel|beschreibung|leistung|item|description)\s*:\s*(.{2,180})$/i);
  if (item) fields.description = item[1];
  return {fields: fields};
};
