/*
 * Builds the home screen entirely in code and rebuilds the whole view tree on each render. It
 * draws from values in shared preferences (shifts, visit records, token, tracking flags) and from
 * four navigation fields: browsingPlan, reports, portalTab and selected. render picks one of three
 * screens: portal links, the shift card with capture buttons (listShifts), or the time-suggestion
 * list (listReports). Intents and deep links set the navigation fields through readLink before a
 * render. While resumed, a debounced preference listener and a 60-second tick redraw the screen.
 * Manual time capture runs from captureButtons through record to saveBoundary, which stores a
 * visit's t0..t3 timestamps and redraws.
 */
package com.melvetix.app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetix.app.R;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** MelveTix app home: portal navigation plus field shift status. */
public final class FieldHome extends Activity {
 private final HandsetUi ui = new HandsetUi(this);
 /**
  * body is replaced on every render, so any helper that adds views to it must run inside render
  * after body is assigned.
  */
 private SharedPreferences prefs; private LinearLayout body;
 /**
  * These navigation fields survive recreation through onSaveInstanceState and onCreate. selected
  * holds either a Tracker.key of a shift or a bare job id, and listShifts accepts both.
  */
 private boolean browsingPlan, reports, portalTab; private String selected = "";
 /**
  * Holds the scroll view of the latest render; refreshView reads it before the next render
  * replaces it.
  */
 private ScrollView currentScroll;
 private final Handler main = new Handler(Looper.getMainLooper());
 private final Runnable refresh = this::refreshView;
 /**
  * Redraws and reposts itself every 60 s. onResume starts it and onPause removes it, so it only
  * runs while the activity is resumed.
  */
 private final Runnable tick = new Runnable() {
  @Override public void run() { refreshView(); main.postDelayed(this,60_000); }
 };
 /**
  * Debounces preference writes: each change cancels any pending refresh and schedules one 180 ms
  * later, so a burst of writes causes a single render.
  */
 private final SharedPreferences.OnSharedPreferenceChangeListener changes =
   (p, key) -> { main.removeCallbacks(refresh); main.postDelayed(refresh,180); };
 /**
  * Reads the scroll offset of the current scroll view, re-renders, then posts a scrollTo with
  * that offset to the scroll view the render made.
  */
 private void refreshView() { ScrollView s=currentScroll; int y=s==null?0:s.getScrollY(); render(); ScrollView n=currentScroll; if(n!=null) n.post(()->n.scrollTo(0,y)); }

 /**
  * English is used only when the default locale's language is exactly "en"; every other language
  * gets the German text.
  */
 private String tr(String de, String en){ return Locale.getDefault().getLanguage().equals("en")?en:de; }
 /**
  * Converts dp to pixels and rounds, e.g. 16 dp at density 2.75 gives 44 px.
  */
 private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }

 @Override public void onCreate(Bundle saved) {
  super.onCreate(saved); prefs = Tracker.prefs(this);
  // Only a fresh start (saved == null) reads the launch intent, so a recreated activity restores
  // its flags instead of re-applying the link.
  if(saved!=null){ browsingPlan=saved.getBoolean("browse"); selected=saved.getString("selected",""); reports=saved.getBoolean("reports"); portalTab=saved.getBoolean("portal"); }
  if(saved==null) readLink(getIntent());
 }

 @Override public void onSaveInstanceState(Bundle out){
  // These keys must match the ones read in onCreate.
  super.onSaveInstanceState(out); out.putBoolean("browse",browsingPlan); out.putString("selected",selected);
  out.putBoolean("reports",reports); out.putBoolean("portal",portalTab);
 }

 @Override public void onNewIntent(Intent intent){
  // setIntent makes getIntent return this newer intent before the link is applied and the screen
  // redrawn.
  super.onNewIntent(intent); setIntent(intent); readLink(intent); render();
 }

 /**
  * Checks three inputs in order: a review_move extra, a tab extra, then data with host "shift".
  * The review_move branch returns early and ignores the rest.
  */
 private void readLink(Intent intent){
  if(intent.hasExtra("review_move")){
   String id=intent.getStringExtra("review_move"); long observed=intent.getLongExtra("observed",0);
   // The extra is removed so a later read of the same intent does not reopen the question.
   intent.removeExtra("review_move"); JSONArray visits=Tracker.readList(prefs,"visits");
   for(int i=0;i<visits.length();i++){
    JSONObject v=visits.optJSONObject(i);
    // Opens the question only for a visit that is still pending, has the same id, belongs to the
    // stored owner and has the same observed time. If nothing matches, nothing opens.
    if(v!=null&&v.optLong("pendingAt")>0&&v.optString("id").equals(id)&&prefs.getString("owner","").equals(v.optString("owner"))&&DepartureReview.observed(v)==observed){ askAboutMove(v); break; }
   }
   return;
  }
  if(intent.hasExtra(AppMenu.TAB)){
   // TIMES opens reports, PORTAL opens the portal, and any other value opens the shift view.
   // Browsing and selection are reset.
   browsingPlan=false; selected=""; int tab=intent.getIntExtra(AppMenu.TAB,AppMenu.SHIFTS); reports=tab==AppMenu.TIMES; portalTab=tab==AppMenu.PORTAL;
  }
  Uri uri=intent.getData();
  if(uri!=null&&"shift".equals(uri.getHost())){
   String tab=uri.getQueryParameter("tab");
   if("device".equals(tab)||"receipts".equals(tab)){
    // "device" maps to the DEVICE tab and "receipts" to RECEIPTS. The data is cleared so the same
    // intent is not handled twice.
    AppMenu.open(this,"device".equals(tab)?AppMenu.DEVICE:AppMenu.RECEIPTS);
    intent.setData(null); return;
   }
   if("times".equals(tab)||"shifts".equals(tab)){ reports="times".equals(tab); portalTab=false; browsingPlan=false; selected=""; intent.setData(null); return; }
   // Any other shift link selects the job from its "job" parameter; a missing parameter becomes
   // "".
   selected=uri.getQueryParameter("job"); if(selected==null) selected="";
   browsingPlan=false; JSONArray shifts=Tracker.readList(prefs,"shifts"); long now=System.currentTimeMillis();
   // A shift for this job, or with this key as a day reminder gives, running today forces the
   // today view and stops the scan. Otherwise any future shift for it turns on browsing. Example: a job whose only shift is tomorrow gives
   // browsingPlan true, so listShifts includes it and makes it active through the job match.
   for(int i=0;i<shifts.length();i++){ JSONObject shift=shifts.optJSONObject(i); if(shift!=null&&(shift.optString("job").equals(selected)||Tracker.key(shift).equals(selected))){ if(ShiftWindow.hasShiftToday(shift.optLong("start_ms"),shift.optLong("end_ms"),now)){ browsingPlan=false; break; } if(shift.optLong("start_ms")>now) browsingPlan=true; } }
   reports=false; portalTab=false;
  }
 }

 @Override protected void onResume(){
  // Listeners are registered on both preference stores, matching the unregister calls in onPause.
  super.onResume(); Tracker.restorePermission(this); Tracker.prune(prefs); prefs.registerOnSharedPreferenceChangeListener(changes);
  CreditStore.prefs(this).registerOnSharedPreferenceChangeListener(changes);
  // A fetch is scheduled once data is older than 15 minutes (900,000 ms). The else belongs to the
  // inner if, so both schedule and refreshOnce require "enabled"; refreshOnce runs only on the
  // reports screen with stored visits.
  if(prefs.getBoolean("enabled",false)) if(System.currentTimeMillis()-prefs.getLong("fetched",0)>15*60_000) Tracker.schedule(this); else if(reports&&prefs.contains("visits")) Tracker.refreshOnce(this);
  JourneyUpdates.reconcileOnOpen(this);
  // The first tick comes 60 s after this immediate render.
  render(); main.postDelayed(tick,60_000);
 }

 /**
  * Mirrors onResume and drops queued refreshes and ticks, so nothing renders while paused.
  */
 @Override protected void onPause(){ prefs.unregisterOnSharedPreferenceChangeListener(changes); CreditStore.prefs(this).unregisterOnSharedPreferenceChangeListener(changes); main.removeCallbacks(refresh); main.removeCallbacks(tick); super.onPause(); }

 /**
  * Builds a rounded rectangle with a 1 dp stroke; the radius is given in dp.
  */
 private GradientDrawable background(int color,int stroke,int radius){ GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setStroke(dp(1),stroke); g.setCornerRadius(dp(radius)); return g; }

 private void label(LinearLayout parent,String text,int sp,boolean bold){
  // Empty text adds no view, so JSON fields that optString returns as "" leave no blank rows.
  if(text.isEmpty()) return; TextView view=new TextView(this); view.setText(text); view.setTextSize(sp);
  view.setTextColor(Color.rgb(28,40,42)); if(bold) view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); view.setPadding(0,dp(4),0,dp(4));
  parent.addView(view);
 }

 private void action(LinearLayout parent,String text,boolean primary,Runnable click){
  action(parent,text,primary,0,click);
 }

 private void action(LinearLayout parent,String text,boolean primary,int iconRes,Runnable click){
  ui.action(parent,text,primary,iconRes,click);
 }

 private void detail(LinearLayout parent,String text,int icon,boolean alert){
  ui.detail(parent,text,icon,alert);
 }

 private void portal(String path){ AppMenu.web(this,path); }

 /**
  * Builds a full-width white rounded button with a ripple that opens ReceiptDesk. It adds to body,
  * so it must run during render.
  */
 private void receiptAction(){
  Button b=new Button(this);b.setAllCaps(false);b.setText(tr("Beleg scannen","Scan receipt"));
  b.setTextSize(16);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setTextColor(HandsetUi.INK);b.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
  b.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_receipt_scan,0,0,0);b.setCompoundDrawablePadding(dp(12));
  b.setPadding(dp(16),dp(10),dp(16),dp(10));b.setMinHeight(dp(52));b.setStateListAnimator(null);
  b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x20193a40),background(Color.WHITE,0xffd3dedd,10),null));
  LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(12),0,dp(6));body.addView(b,p);
  b.setOnClickListener(v->startActivity(new Intent(this,ReceiptDesk.class)));
 }
 private void settings(){ startActivity(new Intent(this,LocationSetup.class)); }

 private void render(){
  // Returns without drawing once the activity is finishing or destroyed, since debounced and tick
  // runnables can still arrive late.
  if(isFinishing()||isDestroyed()) return; LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(HandsetUi.WASH);
  // The scroll view takes all remaining height (weight 1) above whatever AppMenu.show adds to
  // root.
  ScrollView scroll=new ScrollView(this); currentScroll=scroll; root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); body=new LinearLayout(this);
  body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20),dp(22),dp(20),dp(24)); scroll.addView(body);
  // The portal screen shows three links and ends with the PORTAL tab selected.
  if(portalTab){
   label(body,"MelveTix Portal",23,true);
   ui.destination(body,R.drawable.ic_hw_portal,HandsetUi.SUN,tr("Dashboard","Dashboard"),tr("Einsätze, Anfragen und Termine im Überblick.","Your shifts, requests and upcoming dates."),()->portal("/dashboard"));
   ui.destination(body,R.drawable.ic_hw_wallet,HandsetUi.MINT,tr("Finanzen","Finance"),tr("Einnahmen, Ausgaben und Belege einsehen.","View income, expenses and receipts."),()->portal("/finance"));
   ui.destination(body,R.drawable.ic_hw_report,HandsetUi.MINT,tr("Meine Rapporte","My reports"),tr("Arbeits- und Fahrzeiten prüfen und ergänzen.","Review and amend work and travel times."),()->portal("/rapport"));
   AppMenu.show(this,root,AppMenu.PORTAL); return;
  }
  LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); body.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
  LinearLayout titleBox=new LinearLayout(this); header.addView(titleBox,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
  // The title follows the same precedence as the content: reports first, then plan browsing, then
  // today's shift.
  label(titleBox,tr(reports?"Zeitvorschläge":browsingPlan?"Einsatzplan":"Heutiger Einsatz",reports?"Time suggestions":browsingPlan?"Shift schedule":"Today’s shift"),23,true);
  // The refresh button appears only when a token is stored.
  if(!prefs.getString("token","").isEmpty()){
   ImageButton refresh=new ImageButton(this); refresh.setImageResource(R.drawable.ic_hw_refresh);
   refresh.setBackgroundResource(android.R.drawable.list_selector_background);
   refresh.setContentDescription(tr(reports?"Zeitvorschläge aktualisieren":"Einsatzplan aktualisieren",reports?"Refresh time suggestions":"Refresh schedule"));
   header.addView(refresh,new LinearLayout.LayoutParams(dp(48),dp(48))); refresh.setOnClickListener(v->reload());
  }
  // Without a token the screen shows device tracking info, sign-in and workspace links. Receipt
  // scanning is still offered outside reports.
  if(prefs.getString("token","").isEmpty()){
   TrackingInfo info=TrackingInfo.read(this); detail(body,info.title,R.drawable.ic_hw_device,false); label(body,info.details,15,false);
   action(body,tr("Bei MelveTix anmelden","Sign in to MelveTix"),true,R.drawable.ic_hw_link,()->startActivity(new Intent(this,AccountLogin.class)));
   action(body,tr("MelveTix im Portal öffnen","Open MelveTix workspace"),false,R.drawable.ic_hw_portal,()->portal("/dashboard")); if(!reports) receiptAction();
  } else {
   if(reports) listReports(); else listShifts();
   // Missing location permission asks for setup with request code 21. Otherwise, if today's shift
   // is confirmed and tracking is off, a tracking setup link is shown.
   if(!Tracker.allowed(this)) action(body,tr("Standortberechtigung einrichten","Set up location access"),true,R.drawable.ic_hw_pin,()->startActivityForResult(new Intent(this,LocationSetup.class).putExtra("request_location",true),21));
   else if(Tracker.confirmedToday(prefs,System.currentTimeMillis())&&!prefs.getBoolean("tracking",false)) action(body,tr("Standortautomatik einrichten","Set up location tracking"),false,R.drawable.ic_hw_radar,this::settings);
   if(!reports) receiptAction();
   int credits=CreditStore.prefs(this).getInt("count",0);
   // Bank credits are offered only outside reports, when the stored count is above zero and
   // CreditStore reports active.
   if(!reports&&credits>0&&CreditStore.active(this)) action(body,tr("Gutschriften prüfen","Review bank credits")+" ("+credits+")",false,R.drawable.ic_hw_wallet,()->startActivity(new Intent(this,BankDesk.class)));
   if(!reports) showPendingQuestions();
  }
  AppMenu.show(this,root,reports?AppMenu.TIMES:AppMenu.SHIFTS);
 }

 private void showPendingQuestions(){
  JSONArray visits=Tracker.readList(prefs,"visits"); List<JSONObject> questions=new ArrayList<>();
  // Collects visits with a pendingAt time in reverse stored order.
  for(int i=visits.length()-1;i>=0;i--){ JSONObject visit=visits.optJSONObject(i); if(visit!=null&&visit.optLong("pendingAt")>0) questions.add(visit); }
  if(questions.isEmpty()) return;
  action(body,tr("Offene Rückfragen","Questions to review")+" ("+questions.size()+")",false,()->{
   // A single question opens directly. Several open a picker whose rows show the title and pending
   // time, and the picked index maps back into the same list.
   if(questions.size()==1){ askAboutMove(questions.get(0)); return; }
   String[] labels=new String[questions.size()]; for(int i=0;i<labels.length;i++) labels[i]=questions.get(i).optString("title")+" · "+JobNotices.format(questions.get(i).optLong("pendingAt"));
   new AlertDialog.Builder(this).setTitle(tr("Offene Rückfragen","Questions to review")).setItems(labels,(d,which)->askAboutMove(questions.get(which))).show();
  });
 }

 private void askAboutMove(JSONObject pending){
  // render is passed as the callback so the screen reflects the answer.
  DepartureReview.show(this,pending,this::render);
 }

 private void reviewTimes(JSONObject visit){
  // For a visit with a return end (t3) marked provisionalReturn, the stored copy with the same id
  // is flagged reviewedOnPhone. It is written with commit so the write finishes before the portal
  // opens.
  if(visit.optLong("t3")>0&&visit.optBoolean("provisionalReturn")){
   JSONArray visits=Tracker.readList(prefs,"visits");
   for(int i=0;i<visits.length();i++){ JSONObject stored=visits.optJSONObject(i); if(stored!=null&&stored.optString("id").equals(visit.optString("id"))) try{ stored.put("reviewedOnPhone",true); prefs.edit().putString("visits",visits.toString()).commit(); }catch(JSONException ignored){} }
  }
  // The visit JSON is sent in the URL fragment as URL-safe Base64 without padding or line wraps,
  // so the string is safe inside a URL.
  String encoded=Base64.encodeToString(visit.toString().getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP|Base64.URL_SAFE|Base64.NO_PADDING);
  portal("/rapport#jobzeiten="+encoded);
 }

 private void listShifts(){
  JSONArray items=Tracker.readList(prefs,"shifts"); long now=System.currentTimeMillis();
  List<JSONObject> shifts=new ArrayList<>(); JSONObject active=null; boolean another=false;
  for(int i=0;i<items.length();i++){ JSONObject item=items.optJSONObject(i); if(item==null) continue;
   boolean today=ShiftWindow.hasShiftToday(item.optLong("start_ms"),item.optLong("end_ms"),now);
   // Keeps shifts running today, plus future shifts when browsing. another records any future
   // shift outside today, whether kept or not. An exact key match overrides an earlier job-only
   // match; the first job match is kept otherwise.
   if(today||item.optLong("start_ms")>now){ if(today||browsingPlan){ shifts.add(item); if(Tracker.key(item).equals(selected)||(active==null&&item.optString("job").equals(selected))) active=item; } if(!today) another=true; }
  }
  Collections.sort(shifts,(a,b)->Long.compare(a.optLong("start_ms"),b.optLong("start_ms")));
  // Fallbacks when nothing is selected: a shift running now wins and stops the scan. Otherwise the
  // last ended shift that has a visit is used. Example: shifts 8–12 with a visit and 14–18 at
  // 13:00 give the morning shift.
  if(active==null){ JSONArray visits=Tracker.readList(prefs,"visits"); for(JSONObject shift:shifts){ if(shift.optLong("start_ms")<=now&&shift.optLong("end_ms")>=now){ active=shift; break; } if(shift.optLong("end_ms")<=now&&FenceEvents.last(visits,shift)!=null) active=shift; } }
  // Next fallback is the first shift not yet ended, e.g. 14–18 at 13:00 when the morning shift has
  // no visit. The last shift in the list is the final fallback.
  if(active==null) for(JSONObject shift:shifts) if(shift.optLong("end_ms")>=now){ active=shift; break; }
  if(active==null&&!shifts.isEmpty()) active=shifts.get(shifts.size()-1);
  // The empty message tells whether any schedule was ever fetched.
  if(active==null){ label(body,prefs.getLong("fetched",0)>0?tr("Heute ist kein Einsatz bestätigt.","No confirmed shift today."):tr("Der Einsatzplan wurde noch nicht geladen.","Your schedule has not been downloaded yet."),16,false); scheduleActions(another); return; }
  LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16),dp(13),dp(16),dp(16));
  card.setBackground(background(Color.WHITE,0xffdce1e0,14)); body.addView(card);
  label(card,active.optString("company"),14,false); label(card,active.optString("title"),20,true);
  // The end is shown as a time only when start and end fall on the same day; otherwise it gets a
  // full date.
  long start=active.optLong("start_ms"), end=active.optLong("end_ms"); detail(card,JobNotices.format(start)+" – "+(ShiftWindow.midnight(start,0)==ShiftWindow.midnight(end,0)?JobNotices.clock(end):JobNotices.format(end)),R.drawable.ic_hw_clock,false);
  // The pin row uses address_label and falls back to place.
  detail(card,active.optString("address_label",active.optString("place")),R.drawable.ic_hw_pin,false);
  detail(card,status(active),R.drawable.ic_hw_radar,Tracker.monitoring(this,active,now));
  // Capture buttons appear only inside the shift's tracking window.
  if(Tracker.inWindow(active,now)) captureButtons(card,active);
  // The tool buttons sit side by side only on screens at least 360 dp wide with font scale up to
  // 1.2; otherwise they stack.
  LinearLayout tools=new LinearLayout(this); tools.setBaselineAligned(false); tools.setOrientation(getResources().getConfiguration().screenWidthDp>=360&&getResources().getConfiguration().fontScale<=1.2f?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); card.addView(tools,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
  // The effectively final copy lets the click lambdas use the chosen shift.
  JSONObject shift=active; action(tools,tr("Jobrapport","Job report"),false,R.drawable.ic_hw_report,()->portal("/rapport?job="+shift.optString("job")));
  // Directions are offered only when a place exists; the place is URL-encoded into a maps search
  // query.
  if(!active.optString("place").isEmpty()) action(tools,tr("Route anzeigen","Directions"),false,R.drawable.ic_hw_route,()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.google.com/maps/search/?api=1&query="+Uri.encode(shift.optString("place"))))));
  boolean paused=Tracker.paused(prefs,active);
  // The pause toggle appears only with tracking on. Resuming is refused while a manual field visit
  // for this shift is still open.
  if(prefs.getBoolean("tracking",false)) action(card,tr(paused?"Automatik für diesen Einsatz fortsetzen":"Erkennung pausieren",paused?"Resume tracking for this shift":"Pause tracking"),false,R.drawable.ic_hw_pause,()->{ JSONObject open=openManual(shift); if(paused&&open!=null&&open.optBoolean("field")) toast(tr("Beende zuerst die manuelle Erfassung.","Finish manual recording first.")); else { Tracker.pause(this,shift,!paused); render(); } });
  // Tapping another shift stores its key in selected and redraws, so that shift becomes the active
  // card.
  if(shifts.size()>1){ label(body,tr("Weitere Einsätze","Other shifts"),18,true); for(JSONObject item:shifts) if(item!=active) action(body,JobNotices.format(item.optLong("start_ms"))+" · "+item.optString("title"),false,()->{ selected=Tracker.key(item); render(); }); }
  scheduleActions(another);
 }

 private void scheduleActions(boolean another){
  // The toggle appears while browsing or when future shifts exist. It flips browsing and clears
  // the selection.
  if(browsingPlan||another) action(body,tr(browsingPlan?"Zum heutigen Einsatz":"Weitere Einsatztage",browsingPlan?"Today’s shift":"Upcoming shifts"),false,R.drawable.ic_hw_calendar,()->{ browsingPlan=!browsingPlan; selected=""; render(); });
  if(prefs.getBoolean("syncError",false)) label(body,tr("Letzter Abruf fehlgeschlagen.","Last schedule refresh failed."),14,false);
 }
 /**
  * Sets enabled so the onResume fetch logic applies from now on, then schedules a fetch right
  * away.
  */
 private void reload(){ prefs.edit().putBoolean("enabled",true).apply(); Tracker.schedule(this); toast(tr("Aktualisierung angefordert.","Refresh requested.")); }

 /**
  * Checks run in priority order and the first match wins. The schedule counts as stale after 12
  * hours (43,200,000 ms), and window edges come from ShiftWindow.begin and end.
  */
 private String status(JSONObject shift){ long now=System.currentTimeMillis();
  if(Tracker.paused(prefs,shift)) return tr("Standortautomatik für diesen Einsatz pausiert.","Location tracking is paused for this shift.");
  if(!prefs.getBoolean("tracking",false)) return tr("Manuelle Erfassung · Standortautomatik aus","Manual recording · location tracking off");
  if(!Tracker.allowed(this)) return tr("Standortfreigabe fehlt · unter Gerät einrichten","Location permission needed · open Device");
  if(!Tracker.locationOn(this)) return tr("Gerätestandort ausgeschaltet","Device location turned off");
  if(now-prefs.getLong("fetched",0)>=12*60*60*1000L) return tr("Einsatzplan veraltet · Verbindung prüfen","Schedule out of date · check your connection");
  if(now<ShiftWindow.begin(shift.optLong("start_ms"))) return tr("Automatik für das Einsatzfenster vorgesehen","Tracking scheduled for the shift window");
  if(now>=ShiftWindow.end(shift.optLong("end_ms"))) return tr("Einsatzfenster beendet","Shift window ended");
  if(shift.isNull("lat")||shift.isNull("lon")) return TrackingInfo.missingPoint(shift);
  // A shift without coordinates gets TrackingInfo's message before the monitoring state is
  // checked.
  return Tracker.monitoring(this,shift,now)?tr("Standorterkennung läuft","Location detection running")+" · "+TrackingInfo.phase(prefs,shift,now):tr("Standortautomatik noch nicht bereit · manuell erfassen","Location tracking not ready · record manually");
 }

 private void toast(String text){ Toast.makeText(this,text,Toast.LENGTH_LONG).show(); }
 /**
  * Returns the last visit for the shift only while it is neither closed nor has a return end (t3);
  * otherwise null.
  */
 private JSONObject openManual(JSONObject shift){ JSONObject visit=FenceEvents.last(Tracker.readList(prefs,"visits"),shift); return visit!=null&&!visit.optBoolean("closed")&&visit.optLong("t3")==0?visit:null; }

 /**
  * Buttons depend on the last visit. A finished, unpending visit offers review or a new segment,
  * where dialog index 0 or 1 is passed on as step 0 or 1. A pending visit offers its question.
  * With no visit, the user can start travel or work.
  */
 private void captureButtons(LinearLayout parent,JSONObject shift){
  JSONArray visits=Tracker.readList(prefs,"visits"); JSONObject visit=FenceEvents.last(visits,shift);
  if(visit!=null&&(visit.optBoolean("closed")||visit.optLong("t3")>0)&&visit.optLong("pendingAt")==0){
   action(parent,tr("Zeiten prüfen","Review times"),true,R.drawable.ic_hw_clock,()->reviewTimes(visit));
   action(parent,tr("Weiteren Abschnitt starten","Start another segment"),false,()->new AlertDialog.Builder(this).setItems(new String[]{tr("Anfahrt starten","Start outbound travel"),tr("Arbeit beginnen","Start work")},(d,w)->record(shift,w,false)).show());
   return; }
  if(visit!=null&&visit.optLong("pendingAt")>0){ action(parent,tr("Ortswechsel beantworten","Review location change"),true,()->askAboutMove(visit)); return; }
  if(visit==null){ action(parent,tr("Anfahrt starten","Start outbound travel"),true,R.drawable.ic_hw_route,()->record(shift,Visit.LEAVE_BASE,false)); action(parent,tr("Arbeit beginnen","Start work"),false,R.drawable.ic_hw_work,()->record(shift,Visit.ENTER_SITE,false)); return; }
  // The phase follows the first missing timestamp: without t1 travel is running, and without t2
  // work is running. Finishing work passes end=true so the visit closes at step 2.
  if(!visit.has("t1")){ label(parent,tr("Anfahrt läuft seit ","Travelling since ")+JobNotices.format(visit.optLong("t0")),15,true); action(parent,tr("Arbeit beginnen","Start work"),true,R.drawable.ic_hw_work,()->record(shift,Visit.ENTER_SITE,false)); return; }
  if(!visit.has("t2")){ label(parent,tr("Arbeitsbeginn erfasst um ","Work start recorded at ")+JobNotices.format(visit.optLong("t1")),15,true); action(parent,tr("Rückfahrt starten","Start return travel"),true,R.drawable.ic_hw_route,()->record(shift,Visit.LEAVE_SITE,false)); action(parent,tr("Arbeit beenden","Finish work"),false,R.drawable.ic_hw_work,()->record(shift,Visit.LEAVE_SITE,true)); return; }
  action(parent,tr("Rückfahrt beenden","Finish return travel"),true,R.drawable.ic_hw_route,()->record(shift,Visit.ENTER_BASE,true));
 }
 private void record(JSONObject shift,int step,boolean end){
  // The window is checked again at tap time, since the screen can be up to a minute old. Outside
  // it, the screen is only redrawn.
  if(!Tracker.inWindow(shift,System.currentTimeMillis())){ render(); return; }
  // Saving pauses automatic tracking for the shift, so confirmation is asked first when tracking
  // is on and not yet paused.
  if(prefs.getBoolean("tracking",false)&&!Tracker.paused(prefs,shift)) new AlertDialog.Builder(this).setMessage(tr("Manuell erfassen und die Standortautomatik für diesen Einsatz pausieren?","Record manually and pause automatic tracking for this shift?")).setNegativeButton(android.R.string.cancel,null).setPositiveButton(android.R.string.ok,(d,w)->saveBoundary(shift,step,end)).show();
  else saveBoundary(shift,step,end);
 }
 private void saveBoundary(JSONObject shift,int step,boolean end){
  try{ long now=System.currentTimeMillis(); JSONArray visits=Tracker.readList(prefs,"visits"); JSONObject open=FenceEvents.last(visits,shift);
   // No boundary is saved while this shift's last visit has an unanswered location change.
   if(open!=null&&open.optLong("pendingAt")>0){ toast(tr("Beantworte zuerst den offenen Ortswechsel.","Answer the pending location change first.")); return; }
   // Another open manual visit blocks saving until 6 hours after its planned end. Example: planEnd
   // 17:00 blocks until 23:00.
   for(int i=0;i<visits.length();i++){ JSONObject item=visits.optJSONObject(i); if(item!=null&&item.optBoolean("field")&&!item.optBoolean("closed")&&item!=open&&now<item.optLong("planEnd")+6*Tracker.HOUR){ toast(tr("Beende zuerst den anderen manuellen Einsatz.","Finish the other manual shift first.")); return; } }
   // A new visit with a random id is appended when there is none, or the last one is closed or
   // already has t3.
   if(open==null||open.optBoolean("closed")||open.has("t3")){ open=new JSONObject().put("id",UUID.randomUUID().toString()).put("owner",prefs.getString("owner","")).put("job",shift.getString("job")).put("shift",shift.getLong("start_ms")).put("title",shift.optString("title")).put("created",now); visits.put(open); }
   // Missing timestamps read as 0; Visit.record decides whether this step may be set at now.
   long[] values=new long[4]; for(int i=0;i<4;i++) values[i]=open.optLong("t"+i);
   if(!Visit.record(values,step,now)){ toast(tr("Diese Zeitgrenze ist schon vorhanden. Prüfe den Zeitvorschlag.","This time is already recorded. Review the suggestion.")); return; }
   open.put("t"+step,now).put("field",true).put("closed",end).put("planEnd",shift.getLong("end_ms"));
   if(shift.optLong("manual_ms")>0) open.put("manual",true);
   // commit is synchronous, and a failed write is raised as JSONException so the user gets the
   // same save error. The pause key stores the shift end, pausing automatic tracking until then.
   if(!prefs.edit().putString("visits",visits.toString()).putLong("pause:"+Tracker.key(shift),shift.getLong("end_ms")).commit()) throw new JSONException("storage");
   // Arms tracking, replans notices and redraws after a successful save.
   Tracker.arm(this,true); JobNotices.plan(this); render();
  }catch(JSONException e){ toast(tr("Die Zeit konnte nicht gespeichert werden.","Could not save the time.")); }
 }
 /**
  * When end is not after start, only the start point is shown: as a time if it is on the shift's
  * day, otherwise with its date.
  */
 private String interval(long start,long end,long shift){ boolean sameDay=ShiftWindow.midnight(start,0)==ShiftWindow.midnight(shift,0);
  if(end<=start) return sameDay?JobNotices.clock(start):JobNotices.format(start);
  // Durations round down to minutes, e.g. 95 min gives "1 h 35 min", 120 gives "2 h" and 30 s
  // gives "< 1 min".
  long minutes=(end-start)/60000; String duration=minutes<1?"< 1 min":minutes<60?minutes+" min":(minutes/60)+" h"+(minutes%60==0?"":" "+(minutes%60)+" min");
  // A time-only range is used only when start is on the shift day and end is on the same day as
  // start.
  return (sameDay&&ShiftWindow.midnight(start,0)==ShiftWindow.midnight(end,0)?JobNotices.clock(start)+" – "+JobNotices.clock(end):JobNotices.format(start)+" – "+JobNotices.format(end))+" · "+duration;
 }

 private void listReports(){
  JSONArray visits=TimeSuggestions.open(prefs); DateFormat day=DateFormat.getDateInstance(DateFormat.LONG,Locale.getDefault());
  // Dates are formatted in one fixed time zone, whatever the device zone, so each card shows the
  // same day everywhere.
  day.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
  if(prefs.getBoolean("syncError",false)) ui.text(body,tr("Abgleich fehlgeschlagen · Letzter gespeicherter Stand","Sync failed · Showing last saved status"),14,false);
  if(visits.length()>0) ui.text(body,tr("Auf diesem Handy erfasste Zeiten","Times recorded on this phone"),14,false);
  if(visits.length()==0){ LinearLayout empty=ui.card(body); ui.section(empty,R.drawable.ic_hw_clock,tr("Keine offenen Zeitvorschläge","No pending time suggestions")); ui.text(empty,tr("Gespeicherte Zeiten findest du im Rapport.","You can find saved times in your reports."),14,false); }
  // Cards are built in reverse stored order.
  for(int i=visits.length()-1;i>=0;i--){ JSONObject visit=visits.optJSONObject(i); if(visit==null) continue;
   // The date comes from the shift start, or from the creation time when there is no shift.
   LinearLayout card=ui.card(body); long shift=visit.optLong("shift",visit.optLong("created")); if(shift>0) ui.detail(card,day.format(new Date(shift)),R.drawable.ic_hw_calendar,false);
   ui.text(card,visit.optString("title").isEmpty()?tr("Einsatz","Shift"):visit.optString("title"),19,true); ui.divider(card);
   long t0=visit.optLong("t0"),t1=visit.optLong("t1"),t2=visit.optLong("t2"),t3=visit.optLong("t3");
   // Each row is labelled as finished only when the next timestamp is later, e.g. travel with no
   // t1 reads "started".
   if(t0>0) ui.timeEntry(card,R.drawable.ic_hw_route,t1>t0?tr("Anfahrt","Outbound travel"):tr("Anfahrt begonnen","Outbound travel started"),interval(t0,t1,shift));
   if(t1>0) ui.timeEntry(card,R.drawable.ic_hw_work,tr(t2>t1?"Arbeitszeit":"Arbeitsbeginn",t2>t1?"Work":"Work started"),interval(t1,t2,shift));
   // A return row appears when t2 exists and either t3 is later or the visit is still open. A
   // closed visit with t2 but no t1 shows a work-finished time instead.
   if(t2>0&&(t3>t2||!visit.optBoolean("closed"))) ui.timeEntry(card,R.drawable.ic_hw_route,tr(t3>t2?"Fahrzeit":"Abfahrt",t3>t2?"Travel time":"Departure"),interval(t2,t3,shift));
   else if(t1==0&&t2>0) ui.timeEntry(card,R.drawable.ic_hw_work,tr("Arbeitsende","Work finished"),JobNotices.clock(t2));
   // A t3 without a t2 is shown alone as an arrival time.
   if(t2==0&&t3>0) ui.timeEntry(card,R.drawable.ic_hw_pin,tr("Ankunft","Arrival"),JobNotices.format(t3));
   // A pending visit offers its location question; any other visit links to its times in the
   // report.
   if(visit.optLong("pendingAt")>0){ ui.detail(card,tr("Ortswechsel wartet auf deine Antwort","Location change awaiting your reply"),R.drawable.ic_hw_radar,false); action(card,tr("Ortswechsel prüfen","Review location change"),true,R.drawable.ic_hw_radar,()->askAboutMove(visit)); }
   else action(card,tr("Zeiten im Rapport prüfen","Review times in report"),false,R.drawable.ic_hw_report,()->reviewTimes(visit));
  }
  ui.destination(body,R.drawable.ic_hw_report,HandsetUi.SUN,tr("Gespeicherte Rapporte","Saved reports"),tr("Im MelveTix Portal öffnen","Open in the MelveTix portal"),()->portal("/rapport"));
 }
}
