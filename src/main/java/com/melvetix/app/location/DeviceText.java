/*
 * Translates fixed German interface texts into English at run time, for use when the device's
 * default language is English. The German source text itself is the lookup key, and callers pass
 * the exact German string they would otherwise show. Any text not listed, and every text on a
 * device in another language, comes back unchanged. This makes German the fallback display
 * language.
 */
package com.melvetix.app.location;

/**
 * Holds no state, so every result depends only on the argument and the current default locale.
 */
final class DeviceText {
  /**
   * The private constructor stops instances from being made, because the only entry point is the
   * static lookup.
   */
  private DeviceText() {}
  /**
   * Returns the English text for a known German string when the device language is English, and
   * otherwise returns the argument itself.
   */
  static String get(String value) {
    // The default locale is read again on each call, so a language change takes effect on the next
    // lookup. Only the language code is compared, so regional variants such as en_US and en_GB
    // both take the English branch.
    if (!"en".equals(java.util.Locale.getDefault().getLanguage())) return value;
    // A string switch matches by exact equality, so a key that differs in spacing, punctuation or
    // a trailing separator falls through to the default. With an English locale, a null argument
    // makes this switch throw a NullPointerException, while other locales return the null
    // unchanged.
    switch (value) {
  case "MelveTix erkennt Abfahrt, Ankunft am Arbeitsort und Rückkehr für bestätigte Jobs. Die Erfassung läuft auch bei geschlossener App. Dein Ausgangsort und die Vorschläge bleiben auf diesem Telefon. Unbestätigte Zeitvorschläge sind bis zu 30 Tage abrufbar. Nur von dir bestätigte Zeiten gelangen in deinen Rapport.":
        return "MelveTix can detect departure, arrival and return for confirmed shifts, even when the app is closed. Your departure point stays on this phone. You can review suggestions for up to 30 days and choose which times to save to your report.";
  case "F\u00FCr automatische Erkennung bei gesperrtem Ger\u00E4t braucht MelveTix den genauen Standort und die Freigabe im Hintergrund.":
        return "To recognise shifts while your phone is locked, allow precise location and background access.";
  case "Standortberechtigung einrichten":
        return "Set up location access";
  case "Mitteilungen f\u00FCr Jobtage erlauben":
        return "Allow shift notifications";
  case "Ausgangsort gespeichert.":
        return "Departure point saved.";
  case "Automatik für meine Jobtage aktivieren":
        return "Enable location tracking on shift days";
  case "Arbeitest du noch?":
        return "Are you still working?";
  case "Ja, ich arbeite":
        return "Yes, still working";
  case "Nein, Zeit korrigieren":
        return "No, correct time";
  // Fragments with leading or trailing " · " or ". " are pieces of larger messages. Each piece is
  // translated separately and keeps its separators, so callers can join them without further
  // changes.
  case "Kommender Einsatz · ":
        return "Upcoming shift · ";
  case ". Arbeitest du noch?":
        return ". Are you still working?";
  case "Jobrapport öffnen":
        return "Open job report";
  case "Arbeitszeit prüfen · ":
        return "Check working time · ";
  // Keeps the separators on both sides so the English text still fits between the surrounding
  // message parts when it is joined in.
  case " · Ortswechsel um ":
        return " · Left site at ";
  case "Das Arbeitsende muss vor der Rückkehr liegen.":
        return "Work must finish before you return.";
  case "Das geplante Ende war ":
        return "Your scheduled finish was ";
  case "Einsatzfenster aktiv.":
        return "Shift tracking active.";
  case "Die Arbeitszeit läuft über das geplante Ende. Öffne den Rapport, um den Timer zu wechseln oder das tatsächliche Ende zu korrigieren.":
        return "Work is still running after the scheduled finish. Open the report to switch timers or enter the actual finish time.";
  case "Ja, ich habe weitergearbeitet":
        return "Yes, I kept working";
  case "Nein, ab hier war Fahrzeit":
        return "No, I started travelling";
  case "Zeitangaben bitte prüfen.":
        return "Review the recorded times.";
  case "Nein, Fahrzeit":
        return "No, travelling";
  case "Du hast den Arbeitsort während der geplanten Arbeitszeit verlassen. «Nein» zählt ab der Abfahrt als Fahrzeit.":
        return "You left the site during your shift. Choose No to count time from departure as travel.";
  case "Einsatzfenster aktiv. Weitere Arbeitsorte bitte prüfen.":
        return "Shift tracking active. Check the other work locations.";
  case "Wartet auf den nächsten Einsatz.":
        return "Waiting for the next shift.";
  case "Auf diesem Gerät ist bereits ein Konto gekoppelt. Trenne zuerst die bisherige Verbindung.":
        return "This phone is already linked. Disconnect the current account first.";
  case "Mit meinem MelveTix-Konto verbinden":
        return "Connect my MelveTix account";
  case "Dieses Telefon mit meinem Konto koppeln":
        return "Link this phone to my account";
  case "Standortberechtigung fehlt.":
        return "Location permission required.";
  case "Standortautomatik":
        return "Location tracking";
  case "Noch kein genauer Standort. Bitte erneut versuchen.":
        return "No accurate location yet. Please try again.";
  case "Standort nicht verfügbar. Bitte Gerätestandort prüfen.":
        return "Location unavailable. Check your phone’s location settings.";
  case "Standortdienst nicht bereit. Berechtigungen und Gerätestandort prüfen.":
        return "Location unavailable. Check location permissions and device settings.";
  case "Aktuellen Standort als Ausgangsort setzen":
        return "Use current location as departure point";
  case "Arbeitsort ohne eindeutige Koordinaten.":
        return "Check the work location coordinates.";
  case "Verbindung und lokale Standortdaten entfernen":
        return "Unlink phone and erase local location data";
  case "Ausgangsort, Geräteverknüpfung und lokale Zeitvorschläge auf diesem Telefon löschen?":
        return "Remove the departure point, device link and local time suggestions from this phone?";
  // This key and the next one differ only by a leading article, and both map to the same English
  // sentence. Callers may use either wording.
  case "Der Zeitvorschlag konnte nicht gespeichert werden.":
        return "Could not save the time suggestion.";
  case "Zeitvorschlag konnte nicht gespeichert werden.":
        return "Could not save the time suggestion.";
  case "Aktualisierung angefordert.":
        return "Refresh requested.";
  case "Einsatzplan aktualisieren":
        return "Refresh schedule";
  // Uses escapes for the umlaut and the ellipsis character. The English result keeps the same
  // ellipsis.
  case "Eins\u00e4tze werden geladen \u2026":
        return "Loading shifts \u2026";
  case "Entfernen":
        return "Remove";
  case "Mitteilungen":
        return "Notifications";
  case "Einsätze und Arbeitszeit":
        return "Shifts and working time";
  case "Nur Joberinnerungen aktivieren":
        return "Enable job reminders only";
  case "Einsatzinfo 24 Stunden vorher":
        return "Shift reminder 24 hours in advance";
  case "Rückfrage eine Stunde nach Einsatzende":
        return "Check in one hour after the scheduled finish";
  case "Tatsächliches Arbeitsende eintragen":
        return "Enter actual finish time";
  case "Bitte den tatsächlichen Zeitraum im Job prüfen.":
        return "Check the actual shift times.";
  case "Lege den Ausgangsort dort fest, wo deine Anfahrt beginnt und deine Rückfahrt endet.":
        return "Set the place where your outbound and return journeys begin and end.";
  case "Mehrere Einsatzfenster überschneiden sich. Zuordnung im Rapport prüfen.":
        return "Shifts overlap. Review the assignment in your report.";
  case "Beantworte zuerst die Rückfrage zum Ortswechsel.":
        return "Answer the pending location question first.";
  case "Der Einsatz ist nicht mehr im aktuellen Plan.":
        return "This shift is no longer in the current schedule.";
  case "Standortfreigabe wurde entzogen. Bitte erneut freigeben.":
        return "Location access was revoked. Enable it again.";
  case "Standortsignal unterbrochen. Zeiten im Rapport prüfen.":
        return "Location signal interrupted. Review your times in the report.";
  // The arrows are part of the key, so a caller must pass the same arrow character for this text
  // to match.
  case "Unter App-Info → Berechtigungen → Standort den genauen Standort und «Immer zulassen» wählen.":
        return "In App info → Permissions → Location, select precise location and allow access all the time.";
  case "Der Gerätespeicher konnte die letzten Zeiten nicht sichern.":
        return "Could not save the latest times on this device.";
    // Unknown texts come back as given rather than as null or an error. A missing entry therefore
    // shows up as German text on an English device instead of failing.
    default: return value;
    }
  }
}
