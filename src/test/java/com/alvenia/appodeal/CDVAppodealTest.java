package com.alvenia.appodeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.appodeal.ads.BannerView;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Runs the plugin in the real Cordova host, set up as CordovaActivity does it, found through plugin.xml. */
@RunWith(RobolectricTestRunner.class)
public class CDVAppodealTest {

   /**
    * Every PluginResult the plugin sent, in arrival order, keyed by callback id; an id that was
    * never answered has no entry.
    */
   private final Map<String, List<PluginResult>> delivered = new HashMap<>();
   private Activity activity;
   private CordovaWebViewImpl webView;
   /**
    * Counter behind the callback ids, so each exec in a test gets a fresh id: Appodeal1,
    * Appodeal2, and so on.
    */
   private int lastId;

   @Before
   public void startHost() throws Exception {
      // setup() drives the activity through create, start and resume, so it can hold a content
      // view.
      activity = Robolectric.buildActivity(Activity.class).setup().get();
      ConfigXmlParser config = new ConfigXmlParser();
      XmlPullParser xml = Xml.newPullParser();
      // Read from the working directory; the parser takes the plugin's feature entry and
      // preferences from it as it would from config.xml.
      xml.setInput(new FileReader("plugin.xml"));
      config.parse(xml);
      webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
         @Override
         public void sendPluginResult(PluginResult result, String callbackId) {
            delivered.computeIfAbsent(callbackId, id -> new ArrayList<>()).add(result);
         }
      };
      webView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      activity.setContentView(webView.getView());
      // Hands the parsed entries to the plugin manager, which lets exec route the service name
      // Appodeal to the plugin.
      webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
   }

   @After
   public void restoreAutoCache() {
      // 255 covers every bit of the interstitial (3), banner (4, 8, 16, 64) and rewarded (128)
      // families, so types that a test took out of auto-caching are put back in the shared static
      // stub state.
      exec("setAutoCache", "[255, true]");
   }

   /** Sends an action as the JavaScript bridge does; returns its callback id. */
   private String exec(String action, String args) {
      // Pre-increment, so the first id in a test is Appodeal1.
      String callbackId = "Appodeal" + ++lastId;
      webView.getPluginManager().exec("Appodeal", action, callbackId, args);
      // Runs the work the plugin posted to the main looper, so every result of this action has
      // arrived before the caller reads delivered.
      shadowOf(Looper.getMainLooper()).idle();
      return callbackId;
   }

   private List<PluginResult> results(String callbackId) {
      // The default list is not stored, so clearing it for an unanswered id changes nothing.
      return delivered.getOrDefault(callbackId, new ArrayList<>());
   }

   /** The one result of an action, checked for its status; its message as the bridge passes it. */
   private String answer(int status, String action, String args) {
      List<PluginResult> results = results(exec(action, args));
      // The action and its args label the assertion, so a failure inside a loop names the call
      // that failed.
      assertEquals(action + " " + args, 1, results.size());
      assertEquals(action + " " + args, status, results.get(0).getStatus());
      // A final answer must release its callback; only channel events keep theirs.
      assertFalse(results.get(0).getKeepCallback());
      // Strings arrive JSON-quoted, as in "\"Uninitialized\"", and booleans as the bare text true
      // or false.
      return results.get(0).getMessage();
   }

   private String ok(String action, String args) {
      // getStatus returns an int, so the expected status is compared by its ordinal.
      return answer(PluginResult.Status.OK.ordinal(), action, args);
   }

   /** Each event on a channel since the last call as "adType _eventType", checked for the channel's form. */
   private List<String> events(String channel) throws Exception {
      List<String> events = new ArrayList<>();
      for (PluginResult result : results(channel)) {
         assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
         assertTrue(result.getKeepCallback());
         JSONObject payload = new JSONObject(result.getMessage());
         // A payload such as {"adType":3,"_eventType":"interstitialadloaded"} becomes "3
         // interstitialadloaded".
         events.add(payload.getInt("adType") + " " + payload.getString("_eventType"));
      }
      // Clearing the stored list means the next call returns only newer events.
      results(channel).clear();
      return events;
   }

   private String initialize(int adTypes) {
      // The channel is opened first, so the load events fired during initialize reach it.
      String channel = exec("notificationChannel", "[]");
      ok("initialize", "[\"key\", " + adTypes + "]");
      return channel;
   }

   @Test
   public void initializeRegistersEveryFamilyAndAnswersOnceFinished() throws Exception {
      // 3|4|128 is 135; the stub caches every initialized family at once and reports one load per
      // family, in its fixed interstitial, banner, rewarded order.
      String channel = initialize(3 | 4 | 128);
      assertEquals(List.of("3 interstitialadloaded", "4 banneradloaded", "128 rewardedadloaded"), events(channel));
   }

   @Test
   public void isInitializedTurnsTrueAfterInitialize() {
      assertEquals("false", ok("isInitialized", "[]"));
      initialize(3);
      assertEquals("true", ok("isInitialized", "[]"));
   }

   @Test
   public void setLogLevelAcceptsItsThreeLevels() {
      // Levels 0 to 2 match the three LogLevel values; 3 is rejected in
      // badCallsAreReportedByTheHost.
      for (int level = 0; level <= 2; level++) {
         assertEquals("true", ok("setLogLevel", "[" + level + "]"));
      }
   }

   @Test
   public void autoCacheOffBeforeInitializeLeavesThoseTypesForCache() throws Exception {
      // Set before initialize, so the stub leaves rewarded out of its initial load.
      ok("setAutoCache", "[128, false]");
      String channel = initialize(3 | 128);
      assertEquals(List.of("3 interstitialadloaded"), events(channel));
      assertEquals("false", ok("canShow", "[128]"));
      ok("cache", "[128]");
      assertEquals(List.of("128 rewardedadloaded"), events(channel));
      assertEquals("true", ok("canShow", "[128]"));
   }

   @Test
   public void cacheLoadsAnInitializedTypeAndFailsAnother() throws Exception {
      String channel = initialize(3);
      // Drains the load event from initialize, so only the events of the two cache calls remain.
      events(channel);
      ok("cache", "[3]");
      // Rewarded was not among the initialized types, so the stub reports a failed load.
      ok("cache", "[128]");
      assertEquals(List.of("3 interstitialadloaded", "128 rewardedadfailedtoload"), events(channel));
   }

   @Test
   public void canShowTellsWhetherLoaded() {
      initialize(3);
      assertEquals("true", ok("canShow", "[3]"));
      assertEquals("true", ok("canShowWithPlacement", "[3, \"menu\"]"));
      assertEquals("false", ok("canShow", "[128]"));
      assertEquals("false", ok("canShowWithPlacement", "[128, \"menu\"]"));
   }

   @Test
   public void showFullScreenTypesWhenLoaded() throws Exception {
      String channel = initialize(3 | 128);
      events(channel);
      assertEquals("true", ok("show", "[3]"));
      assertEquals(List.of("3 interstitialadshown", "3 interstitialadclosed"), events(channel));
      assertEquals("true", ok("showWithPlacement", "[128, \"level\"]"));
      assertEquals(List.of("128 rewardedadshown", "128 rewardedadcompleted", "128 rewardedadclosed"), events(channel));
      // The first show consumed the loaded interstitial, so nothing is left to show.
      assertEquals("false", ok("show", "[3]"));
      assertEquals(List.of("3 interstitialadshowfailed"), events(channel));
   }

   private LinearLayout wrapper() {
      ViewGroup content = activity.findViewById(android.R.id.content);
      // Once a banner is shown, content holds a single vertical wrapper with two children: the
      // banner and the web view.
      assertEquals(1, content.getChildCount());
      LinearLayout wrapper = (LinearLayout) content.getChildAt(0);
      assertEquals(LinearLayout.VERTICAL, wrapper.getOrientation());
      assertEquals(2, wrapper.getChildCount());
      return wrapper;
   }

   @Test
   public void showBannerWrapsTheWebViewAboveOrBelow() throws Exception {
      String channel = initialize(4);
      events(channel);
      // Type 16 puts the banner first, above the web view; type 8 places it after.
      assertEquals("true", ok("show", "[16]"));
      assertTrue(wrapper().getChildAt(0) instanceof BannerView);
      assertSame(webView.getView(), wrapper().getChildAt(1));
      assertEquals(View.VISIBLE, wrapper().getChildAt(0).getVisibility());
      assertEquals(List.of("4 banneradshown"), events(channel));

      // Showing again with another position reorders the same wrapper rather than nesting another
      // one.
      assertEquals("true", ok("showWithPlacement", "[8, \"footer\"]"));
      assertSame(webView.getView(), wrapper().getChildAt(0));
      assertTrue(wrapper().getChildAt(1) instanceof BannerView);
   }

   @Test
   public void hideHidesTheShownBanner() {
      initialize(4);
      ok("show", "[4]");
      // Type 4 put the banner second, below the web view.
      View banner = wrapper().getChildAt(1);
      assertEquals(View.VISIBLE, banner.getVisibility());
      ok("hide", "[4]");
      assertEquals(View.GONE, banner.getVisibility());
      // Hiding detaches the banner and puts the web view back as the direct child of content.
      assertNull(banner.getParent());
      assertSame(webView.getView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
   }

   @Test
   public void setCustomFilterAnswersBeforeInitialize() {
      ok("setCustomFilter", "[\"paid_user\", true]");
   }

   @Test
   public void isRewardedReadyForShowTellsWhetherRewardedIsLoaded() {
      initialize(128);
      assertEquals("true", ok("isRewardedReadyForShow", "[]"));
      ok("show", "[128]");
      assertEquals("false", ok("isRewardedReadyForShow", "[]"));
   }

   @Test
   public void isInitalizedForAdTypeTellsTheInitializedTypes() {
      initialize(3);
      assertEquals("true", ok("isInitalizedForAdType", "[3]"));
      assertEquals("false", ok("isInitalizedForAdType", "[128]"));
   }

   @Test
   public void notificationChannelAnswersOnlyWithEvents() throws Exception {
      String channel = exec("notificationChannel", "[]");
      assertTrue(results(channel).isEmpty());
      ok("initialize", "[\"key\", 3]");
      assertEquals(List.of("3 interstitialadloaded"), events(channel));
   }

   @Test
   public void gatedActionsAnswerUninitializedBeforeInitialize() {
      // Each of these actions must fail with the message Uninitialized when it is called before
      // initialize.
      String[][] gated = {{"canShow", "[3]"}, {"canShowWithPlacement", "[3, \"p\"]"}, {"cache", "[3]"},
            {"show", "[3]"}, {"showWithPlacement", "[3, \"p\"]"}, {"hide", "[4]"}, {"isRewardedReadyForShow", "[]"},
            {"isInitalizedForAdType", "[3]"}};
      for (String[] action : gated) {
         assertEquals("\"Uninitialized\"", answer(PluginResult.Status.ERROR.ordinal(), action[0], action[1]));
      }
   }

   @Test
   public void badCallsAreReportedByTheHost() {
      // An out-of-range level is answered OK with false, not as an error.
      assertEquals("false", ok("setLogLevel", "[3]"));
      // No such action exists, so the plugin manager answers INVALID_ACTION.
      answer(PluginResult.Status.INVALID_ACTION.ordinal(), "loadInterstitial", "[]");
      // The second argument is missing; the JSONException becomes a JSON_EXCEPTION result from the
      // host.
      answer(PluginResult.Status.JSON_EXCEPTION.ordinal(), "initialize", "[\"key\"]");
   }

   @Test
   public void eventsGoOnlyToTheLatestChannel() throws Exception {
      // No channel is open yet, so the load events of this initialize are not recorded.
      ok("initialize", "[\"key\", 3]");
      String first = exec("notificationChannel", "[]");
      // A newly opened channel gets no replay of earlier events.
      assertTrue(results(first).isEmpty());
      String second = exec("notificationChannel", "[]");
      ok("cache", "[3]");
      assertTrue(results(first).isEmpty());
      assertEquals(List.of("3 interstitialadloaded"), events(second));
   }
}
