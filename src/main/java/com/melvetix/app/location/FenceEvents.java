/*
 * Turns geofence enter and exit broadcasts into time stamps on visit records, kept as a JSON array
 * under "visits" in the tracker's preferences. onReceive filters the broadcast and passes the
 * triggering fence ids to transition. transition picks the single matching shift, then records an
 * arrival, a tentative exit (candidateExit), a pending leave question (pendingAt) or a final
 * departure (t2) through recordExit. answer later resolves a pending leave question from the
 * user's reply. Changes are written through store, and JobNotices is replanned after successful
 * writes.
 */
package com.melvetix.app.location;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FenceEvents extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = Tracker.prefs(context);
		// Events are ignored unless tracking is both enabled and active and Tracker.allowed
		// passes.
		if (!prefs.getBoolean("enabled", false) || !prefs.getBoolean("tracking", false) || !Tracker.allowed(context))
			return;
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event == null)
			return;
		if (event.hasError()) {
			// On a geofence error the "armed" flag is dropped and a status message is set, then
			// Tracker.schedule runs before returning.
			prefs.edit().remove("armed")
				.putString("status", "Standortsignal unterbrochen. Zeiten im Rapport prüfen.").apply();
			Tracker.schedule(context); return;
		}
		if (event.getTriggeringGeofences() == null) return;
		Set<String> triggered = new HashSet<>();
		// Only request ids are kept, so shift fences and their "distance:" variants are matched by
		// string in transition.
		for (Geofence fence : event.getTriggeringGeofences()) triggered.add(fence.getRequestId());
		transition(context, triggered, event.getGeofenceTransition(), event.getTriggeringLocation());
	}

	/**
	 * Rejects fixes more than 5 s in the future or older than 20 minutes; for example, a fix taken
	 * 21 minutes ago returns without any change.
	 */
	static void transition(Context context, Set<String> triggered, int type, Location location) {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = Tracker.prefs(context);
		if (!prefs.getBoolean("enabled", false)
			|| location == null || location.getTime() > now + 5000L
				|| now - location.getTime() > 20 * 60_000L)
			return;
		if (type != Geofence.GEOFENCE_TRANSITION_ENTER
				&& type != Geofence.GEOFENCE_TRANSITION_EXIT)
			return;
		boolean entry = type == Geofence.GEOFENCE_TRANSITION_ENTER;
		JSONArray shifts = Tracker.readList(prefs, "shifts");
		JSONArray visits = Tracker.readList(prefs, "visits");
		List<JSONObject> candidates = new ArrayList<>();
		// A shift qualifies only when it is not paused, is monitored now, its start_ms..end_ms
		// window covers the fix time and it has coordinates. Its own fence must also have
		// triggered, and the "distance:" fence counts only for exits.
		for (int index = 0; index < shifts.length(); index++) {
			JSONObject shift = shifts.optJSONObject(index);
			if (shift != null && !Tracker.paused(prefs, shift)
					&& Tracker.monitoring(context, shift, now)
					&& ShiftWindow.covers(shift.optLong("start_ms"),
						shift.optLong("end_ms"), location.getTime())
					&& !shift.isNull("lat") && !shift.isNull("lon")
					&& (triggered.contains(Tracker.key(shift))
						|| !entry && triggered.contains(Tracker.OUTER + Tracker.key(shift))))
				candidates.add(shift);
		}
		try {
			// With several candidates, those for which Visit.askOnExit holds at the fix time are
			// kept, but only if exactly one remains.
			if (candidates.size() > 1) {
				List<JSONObject> withinShift = new ArrayList<>();
				for (JSONObject c : candidates)
					if (Visit.askOnExit(location.getTime(), c.optLong("start_ms"), c.optLong("end_ms")))
						withinShift.add(c);
				if (withinShift.size() == 1) candidates = withinShift;
			}
			// Zero candidates return silently; several set an overlap status and return without
			// touching visits.
			if (candidates.size() != 1) {
				if (candidates.size() > 1)
					prefs.edit().putString("status",
						"Mehrere Einsatzfenster überschneiden sich. Zuordnung im Rapport prüfen.")
							.apply();
				return;
			}
			JSONObject shift = candidates.get(0);
			JSONObject existing = last(visits, shift);
			int boundary = entry ? Visit.ENTER_SITE : Visit.LEAVE_SITE;
			long fixTime = location.getTime();
			// A fix no later than continuedWork, or earlier than the arrival t1, is ignored.
			if (existing != null &&
					(fixTime <= existing.optLong("continuedWork")
					|| fixTime < existing.optLong("t1")))
				return;
			boolean remoteEvidence = !entry
					&& triggered.contains(Tracker.OUTER + Tracker.key(shift));
			// A fix counts as reliable only with a reported accuracy from 0 to 100 m; unreliable
			// exits return below.
			boolean reliableFix = location.hasAccuracy() && location.getAccuracy() >= 0
					&& location.getAccuracy() <= 100;
			double siteDistance = JourneyUpdates.metres(location.getLatitude(),
					location.getLongitude(), shift.getDouble("lat"), shift.getDouble("lon"));
			if (!entry && !reliableFix) return;
			// Exits from the distance fence, or whose nearest possible point is over 350 m away,
			// go to JourneyUpdates.observe instead of the visit. For example, 500 m distance with
			// 100 m accuracy gives 400.
			if (remoteEvidence || !entry && siteDistance - location.getAccuracy() > 350) {
				JourneyUpdates.observe(context, shift, location, remoteEvidence);
				return;
			}
			// An entry whose farthest possible point is within 200 m (150 m plus 40 m accuracy
			// gives 190) is also passed on. Visits and existing are reloaded afterwards so later
			// edits start from the stored state.
			if (entry && reliableFix && siteDistance + location.getAccuracy() <= 200) {
				JourneyUpdates.observe(context, shift, location);
				visits = Tracker.readList(prefs, "visits");
				existing = last(visits, shift);
			}
			if (existing != null) {
				// Visits with a different owner value are left alone; closed, field or
				// phone-reviewed visits accept only entries.
				if (!prefs.getString("owner", "").equals(existing.optString("owner"))) return;
				if ((existing.optBoolean("closed")
						|| existing.optBoolean("field")
						|| existing.optBoolean("reviewedOnPhone"))
					&& !entry) return;
			}
			// A re-entry after a tentative exit cancels it and sets siteEntry. If a leave question
			// is pending and this entry follows its observation, the first such time becomes
			// backAt.
			if (existing != null && entry &&
					fixTime > existing.optLong("candidateExit")) {
				existing.remove("candidateExit");
				existing.put("siteEntry", fixTime);
				if (existing.optLong("pendingAt") > 0 && fixTime >
						existing.optLong("observedAt", existing.optLong("pendingAt"))
						&& existing.optLong("backAt") == 0)
					existing.put("backAt", fixTime);
				if (!store(prefs, visits)) return;
			}
			// While a leave question is pending, entries stop here, and exits do too until backAt
			// is set.
			if (existing != null && existing.optLong("pendingAt") > 0
					&& (entry || existing.optLong("backAt") == 0))
				return;
			// An entry after a travel departure closes that leg with t3.
			if (existing != null && boundary == Visit.ENTER_SITE
					&& "travel".equals(existing.optString("travelLeg"))
					&& existing.optLong("t2") > 0 && existing.optLong("t3") == 0
					&& fixTime > existing.optLong("t2"))
				existing.put("t3", fixTime);
			// A new visit starts when none exists for this shift, or when an entry follows a
			// recorded departure t2. The shift is keyed by job plus start_ms, matching last.
			if (existing == null || boundary == Visit.ENTER_SITE
					&& existing.optLong("t2") > 0 && fixTime > existing.optLong("t2")) {
				existing = new JSONObject()
						.put("id", UUID.randomUUID().toString())
						.put("owner", prefs.getString("owner", ""))
						.put("job", shift.getString("job"))
						.put("shift", shift.getLong("start_ms"))
						.put("title", shift.optString("title"))
						.put("created", location.getTime());
				visits.put(existing);
			}
			// For an exit with no arrival yet, a manual start earlier than the exit is used as t1.
			if (boundary == Visit.LEAVE_SITE && existing.optLong("t1") == 0
					&& shift.optLong("manual_ms") > 0
					&& shift.optLong("manual_ms") < fixTime)
				existing.put("t1", shift.optLong("manual_ms"));
			if (shift.optLong("manual_ms") > 0) existing.put("manual", true);
			// An exit needs an arrival and must come after the latest siteEntry or backAt. It is
			// also dropped when it is not after lastOnSite, when JourneyUpdates.ambiguous reports
			// a conflict, or when continuedWork already reaches the latest on-site time.
			if (boundary == Visit.LEAVE_SITE) {
				if (existing.optLong("t1") <= 0
						|| fixTime <= Math.max(existing.optLong("siteEntry"),
							existing.optLong("backAt"))) return;
				if (fixTime <= JourneyUpdates.lastOnSite(prefs, shift)
						|| JourneyUpdates.ambiguous(prefs, visits, shift, fixTime)
						|| existing.optLong("continuedWork") >= Math.max(existing.optLong("t1"),
							Math.max(existing.optLong("siteEntry"),
								JourneyUpdates.lastOnSite(prefs, shift))))
					return;
				// At or after shift end the exit is final; before the end it is stored once as
				// candidateExit, and only while no t2 exists.
				if (fixTime >= shift.optLong("end_ms")) {
					if (existing.optLong("candidateExit") != 0) return;
					recordExit(context, prefs, visits, existing, shift, fixTime, fixTime, false);
					return;
				}
				if (existing.optLong("candidateExit") != 0 || existing.optLong("t2") != 0) return;
				existing.put("candidateExit", fixTime);
				store(prefs, visits); return;
			}
			// Entry path: t0..t3 are copied so Visit.record can decide whether boundary 1 may be
			// set; a false result leaves visits unchanged.
			long[] current = new long[4];
			for (int i = 0; i < current.length; i++) current[i] = existing.optLong("t" + i);
			if (!Visit.record(current, boundary, location.getTime()))
				return;
			// On first arrival, a positive approach time earlier than the arrival becomes t0.
			if (boundary == Visit.ENTER_SITE && existing.optLong("t0") == 0) {
				long approach = JourneyUpdates.approach(prefs, shift, fixTime);
				if (approach > 0 && approach < fixTime) existing.put("t0", approach);
			}
			existing.put("t" + boundary, location.getTime());
			// Keep only visits created within the last 30 days.
			JSONArray retained = new JSONArray();
			for (int i = 0; i < visits.length(); i++) {
				JSONObject old = visits.getJSONObject(i);
				// The cutoff is 2,592,000,000 ms; a visit without "created" reads as 0 and is
				// dropped. Pruning happens only on this entry path.
				if (old.optLong("created") > now - 30L * 24 * 60 * 60 * 1000) retained.put(old);
			}
			if (!store(prefs, retained)) return;
			JobNotices.plan(context);
		} catch (JSONException exception) {
			// Edits made in memory before the failure are lost unless store already ran.
			prefs.edit().putString("status", "Zeitvorschlag konnte nicht gespeichert werden.").apply();
		}
	}

	/**
	 * Records a departure at exitAt, where 0 means unknown and now is used instead. Returns false
	 * without change if there is no arrival, the visit already ended or is closed, or exitAt is
	 * not after t1, t0 or continuedWork.
	 */
	static boolean recordExit(Context context, SharedPreferences prefs, JSONArray visits,
			JSONObject existing, JSONObject shift, long exitAt, long now, boolean ambiguous)
			throws JSONException {
		boolean unknownDeparture = exitAt == 0;
		if (unknownDeparture) exitAt = now;
		if (existing.optLong("t1") <= 0 || exitAt <= existing.optLong("t1")
				|| exitAt <= existing.optLong("t0") || existing.optLong("t2") > 0
				|| existing.optLong("t3") > 0 || existing.optBoolean("closed")
				|| existing.optBoolean("field")
				|| existing.optBoolean("reviewedOnPhone")
				|| exitAt <= existing.optLong("continuedWork")) return false;
		// Before shift end only an ambiguous call proceeds; transition passes false, so its
		// pre-end exits never reach this point.
		boolean beforeEnd = unknownDeparture || exitAt < shift.optLong("end_ms");
		if (beforeEnd && !ambiguous) return false;
		// With a question already pending, the worker must have come back first. After shift end
		// the exit is kept once as afterExit. Before the end the old visit is marked
		// resumedSeparate, and a new visit from backAt takes the exit.
		if (existing.optLong("pendingAt") > 0) {
			long backAt = existing.optLong("backAt");
			if (backAt <= 0 || exitAt <= backAt) return false;
			if (!beforeEnd) {
				if (existing.has("afterExit")) return false;
				existing.put("afterExit", exitAt);
				return store(prefs, visits);
			}
			existing.put("resumedSeparate", true);
			existing = new JSONObject()
					.put("id", UUID.randomUUID().toString())
					.put("owner", existing.getString("owner"))
					.put("job", shift.getString("job"))
					.put("shift", shift.getLong("start_ms"))
					.put("title", shift.optString("title"))
					.put("created", backAt).put("t1", backAt);
			visits.put(existing);
		}
		existing.remove("candidateExit");
		// Before end, the exit becomes pendingAt with observedAt and a leave question; after end
		// it becomes t2 and notices are replanned.
		existing.put(beforeEnd ? "pendingAt" : "t2", exitAt);
		if (beforeEnd) {
			existing.put("observedAt", now);
			if (unknownDeparture) existing.put("unknownDeparture", true);
		}
		if (!store(prefs, visits)) return false;
		if (beforeEnd) JobNotices.leaveQuestion(context, existing);
		else JobNotices.plan(context);
		return true;
	}

	/**
	 * Same as the full form with no break time and no observedAt check.
	 */
	static void answer(Context context, String id, boolean continued) {
		answer(context, id, continued, 0, 0);
	}

	/**
	 * Resolves the pending leave question of visit id. A nonzero observedAt must equal the stored
	 * one (default pendingAt), so a stale reply changes nothing; an owner mismatch also returns.
	 */
	static void answer(Context context, String id, boolean continued,
			long breakAt, long observedAt) {
		SharedPreferences prefs = Tracker.prefs(context);
		JSONArray visits = Tracker.readList(prefs, "visits");
		try {
			for (int index = 0; index < visits.length(); index++) {
				JSONObject visit = visits.getJSONObject(index);
				if (!id.equals(visit.optString("id")) || visit.optLong("pendingAt") == 0) continue;
				long end = visit.getLong("pendingAt");
				long back = visit.optLong("backAt");
				long afterExit = visit.optLong("afterExit");
				long homeAt = visit.optLong("homeAt");
				long expectedObserved = visit.optLong("observedAt", end);
				if (!prefs.getString("owner", "")
						.equals(visit.optString("owner"))
						|| observedAt != 0 && observedAt != expectedObserved) return;
				// For a stop with an unknown departure, breakAt must be after t1, no later than
				// the observation and before homeAt. For example, t1 08:00, observed 12:00 and
				// breakAt 11:30 make 11:30 the end.
				if (!continued && visit.optBoolean("unknownDeparture")) {
					if (breakAt <= visit.optLong("t1") || breakAt > expectedObserved
							|| homeAt > 0 && breakAt >= homeAt) return;
					end = breakAt;
				}
				// Pending fields are cleared first; the local copies above keep their values for
				// the answer.
				visit.remove("observedAt");
				visit.remove("unknownDeparture");
				visit.remove("pendingAt");
				visit.remove("backAt");
				visit.remove("afterExit");
				visit.remove("homeAt");
				boolean separateAfterBreak = visit.optBoolean("resumedSeparate", false);
				// Continuing without having come back sets continuedWork to the later of the
				// observation and now, so transition ignores older fixes.
				if (continued && back == 0)
					visit.put("continuedWork",
						Math.max(expectedObserved, System.currentTimeMillis()));
				if (continued && separateAfterBreak) visit.put("t2", back);
				// A travel start becomes t2 with travelLeg "travel". Resumed work opens a new
				// visit from backAt unless one was already split off.
				Visit.BreakAnswer answer = new Visit.BreakAnswer(continued, end, back, homeAt);
				if (answer.travelStart != 0) {
					visit.put("t2", answer.travelStart).put("travelLeg", "travel");
					if (answer.travelEnd != 0) visit.put("t3", answer.travelEnd);
					if (answer.resumedWork != 0 && !separateAfterBreak) {
						visit = new JSONObject()
							.put("id", UUID.randomUUID().toString())
							.put("owner", visit.getString("owner"))
							.put("job", visit.getString("job"))
							.put("shift", visit.getLong("shift"))
							.put("title", visit.optString("title"))
							.put("created", back)
							.put("t1", back);
						visits.put(visit);
					}
				}
				// An after-shift exit overrides t2, with homeAt as t3 when later.
				if (afterExit > 0) {
					visit.put("t2", afterExit);
					if (homeAt > afterExit) visit.put("t3", homeAt);
				}
				if (!store(prefs, visits))
					return;
				// Only the first matching visit is handled; its "leave:" notification is cancelled
				// after a successful store.
				context.getSystemService(NotificationManager.class)
					.cancel("leave:" + id, 1);
				JobNotices.plan(context);
				return;
			}
		} catch (JSONException exception) {
			prefs.edit().putString("status", "Zeitangaben bitte prüfen.").apply();
		}
	}

	/**
	 * Uses commit rather than apply so callers learn whether the write succeeded; a failure sets a
	 * storage status.
	 */
	private static boolean store(SharedPreferences prefs, JSONArray visits) {
		boolean saved = prefs.edit().putString("visits", visits.toString()).commit();
		if (!saved)
			prefs.edit().putString("status",
				"Der Gerätespeicher konnte die letzten Zeiten nicht sichern.").apply();
		return saved;
	}

	/**
	 * Scans backwards, so the most recently appended visit with the same job and shift start wins;
	 * returns null when none matches.
	 */
	static JSONObject last(JSONArray visits, JSONObject shift) {
		for (int i = visits.length() - 1; i >= 0; i--) {
			JSONObject visit = visits.optJSONObject(i);
			if (visit != null && visit.optString("job").equals(shift.optString("job"))
					&& visit.optLong("shift") == shift.optLong("start_ms")) return visit;
		}
		return null;
	}
}
