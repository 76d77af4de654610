/*
 * Bridges a Cordova JavaScript layer to the Appodeal ads SDK. execute matches each action name,
 * reads its arguments from the JSON array, then does the SDK work on the activity's UI thread and
 * answers through that call's CallbackContext. Ad lifecycle events from the SDK become small JSON
 * payloads built by createPayload and are pushed by sendNotification to one long-lived callback
 * registered through the notificationChannel action. Actions that query, cache, show or hide ads
 * answer with an "Uninitialized" error until the initialize callback has set mIsInitialized.
 * Banners are shown by showBanner, which wraps the web view in a vertical layout beside the banner
 * view, and destroy undoes that wrapping.
 */
package com.alvenia.appodeal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;
import com.appodeal.ads.utils.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVAppodeal extends CordovaPlugin {

   /**
    * Error message sent to JavaScript by every action that needs a finished initialize call.
    */
   private final static String UNINITIALIZED = "Uninitialized";

   /**
    * Guards the assignment of mNotificationChannel in the notificationChannel action.
    */
   private final Object mNotificationChannelLock = new Object();
   /**
    * Callback kept open for pushing ad events; null until JavaScript registers it, and a later
    * registration replaces the earlier one.
    */
   private CallbackContext mNotificationChannel;
   /**
    * Set only in the initialize completion callback; gates the ad actions below.
    */
   private boolean mIsInitialized = false;

   private BannerCallbacks bannerCallbacks;
   private InterstitialCallbacks interstitialCallbacks;
   private RewardedVideoCallbacks rewardedVideoCallbacks;
   /**
    * Non-null only while showBanner's wrapper layout is in place; destroy uses it to find the
    * wrapper and clears it.
    */
   private BannerView mBannerView;

   @Override
   public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
      if (action.equals("initialize")) {
         Activity activity = cordova.getActivity();

         final String appKey = args.getString(0);
         final int adTypes = args.getInt(1);

         activity.runOnUiThread(new Runnable() {
            public void run() {

               // The listeners are created before Appodeal.initialize so that events raised during
               // start-up already reach JavaScript.
               bannerCallbacks = new BannerCallbacks() {
                  @Override
                  public void onBannerLoaded(int height, boolean isPrecache) {
                     // Each banner event is sent with ad type 4; the height and isPrecache values
                     // are not forwarded.
                     sendNotification(createPayload(4, "banneradloaded"));
                  }

                  @Override
                  public void onBannerFailedToLoad() {
                     sendNotification(createPayload(4,"banneradfailedtoload"));
                  }

                  @Override
                  public void onBannerShown() {
                     sendNotification(createPayload(4,"banneradshown"));
                  }

                  @Override
                  public void onBannerShowFailed() {
                     sendNotification(createPayload(4,"banneradshowfailed"));
                  }

                  @Override
                  public void onBannerClicked() {
                     sendNotification(createPayload(4,"banneradclicked"));
                  }

                  @Override
                  public void onBannerExpired() {
                     sendNotification(createPayload(4,"banneradexpired"));
                  }
               };

               interstitialCallbacks = new InterstitialCallbacks() {
                  @Override
                  public void onInterstitialLoaded(boolean isPrecache) {
                     // Interstitial events are tagged with ad type 3; isPrecache is dropped.
                     sendNotification(createPayload(3,"interstitialadloaded"));
                  }

                  @Override
                  public void onInterstitialFailedToLoad() {
                     sendNotification(createPayload(3,"interstitialadfailedtoload"));
                  }

                  @Override
                  public void onInterstitialShown() {
                     sendNotification(createPayload(3,"interstitialadshown"));
                  }

                  @Override
                  public void onInterstitialShowFailed() {
                     sendNotification(createPayload(3,"interstitialadshowfailed"));
                  }

                  @Override
                  public void onInterstitialClicked() {
                     sendNotification(createPayload(3,"interstitialadclicked"));
                  }

                  @Override
                  public void onInterstitialClosed() {
                     sendNotification(createPayload(3,"interstitialadclosed"));
                  }

                  @Override
                  public void onInterstitialExpired() {
                     sendNotification(createPayload(3,"interstitialadexpired"));
                  }
               };

               rewardedVideoCallbacks = new RewardedVideoCallbacks() {
                  @Override
                  public void onRewardedVideoLoaded(boolean isPrecache) {
                     // Rewarded events are tagged with ad type 128, the same value
                     // isRewardedReadyForShow passes to Appodeal.isLoaded.
                     sendNotification(createPayload(128,"rewardedadloaded"));
                  }

                  @Override
                  public void onRewardedVideoFailedToLoad() {
                     sendNotification(createPayload(128,"rewardedadfailedtoload"));
                  }

                  @Override
                  public void onRewardedVideoShown() {
                     sendNotification(createPayload(128,"rewardedadshown"));
                  }

                  @Override
                  public void onRewardedVideoShowFailed() {
                     sendNotification(createPayload(128,"rewardedadshowfailed"));
                  }

                  @Override
                  public void onRewardedVideoClicked() {
                     sendNotification(createPayload(128,"rewardedadclicked"));
                  }

                  @Override
                  public void onRewardedVideoFinished(double amount, String name) {
                     // The reward amount and name are not included in the payload; JavaScript only
                     // learns that the video completed.
                     sendNotification(createPayload(128,"rewardedadcompleted"));
                  }

                  @Override
                  public void onRewardedVideoClosed(boolean finished) {
                     // The finished flag is dropped, so a closed event looks the same whether or
                     // not the video ran to the end.
                     sendNotification(createPayload(128,"rewardedadclosed"));
                  }

                  @Override
                  public void onRewardedVideoExpired() {
                     sendNotification(createPayload(128,"rewardedadexpired"));
                  }
               };

               Appodeal.setBannerCallbacks(bannerCallbacks);
               Appodeal.setInterstitialCallbacks(interstitialCallbacks);
               Appodeal.setRewardedVideoCallbacks(rewardedVideoCallbacks);
               // The listeners are registered on Appodeal before initialize runs, so no SDK event
               // is raised without a receiver.
               Appodeal.initialize(activity, appKey, adTypes, new ApdInitializationCallback() {
                  @Override
                  public void onInitializationFinished(List<ApdInitializationError> errors) {
                     // The errors list is not inspected, so JavaScript gets success and the flag
                     // is set whatever errors the SDK reports.
                     callbackContext.success();
                     mIsInitialized = true;
                  }
               });
            }
         });
         return true;
      } else if (action.equals("isInitialized")) {
         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               // Unlike the gated actions, this answers before initialization too, with OK and
               // false.
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, mIsInitialized));
            }
         });
         return true;
      } else if (action.equals("setLogLevel")) {

         final int logLevel = args.getInt(0);

         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {

               boolean ok = true;
               // Maps 0 to none, 1 to debug and 2 to verbose; any other value, e.g. 5, leaves the
               // SDK level unchanged.
               switch (logLevel) {
               case 0:
                  Appodeal.setLogLevel(Log.LogLevel.none);
                  break;
               case 1:
                  Appodeal.setLogLevel(Log.LogLevel.debug);
                  break;
               case 2:
                  Appodeal.setLogLevel(Log.LogLevel.verbose);
                  break;
               default:
                  ok = false;
               }

               // An unknown level is still reported with OK status, carrying false instead of an
               // error.
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ok));
            }
         });
         return true;

      } else if (action.equals("setAutoCache")) {

         final int adTypes = args.getInt(0);
         final boolean shouldAutoCache = args.getBoolean(1);

         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {

               // Not gated on mIsInitialized, so auto-caching can be configured before initialize
               // is called.
               Appodeal.setAutoCache(adTypes, shouldAutoCache);
               callbackContext.success();
            }
         });
         return true;

      } else if (action.equals("canShow")) {

         final int adType = args.getInt(0);

         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               if (!mIsInitialized) {
                  callbackContext.error(UNINITIALIZED);
                  return;
               }
               // Returns the SDK's boolean as an OK result rather than using error for false.
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Appodeal.canShow(adType)));
            }
         });
         return true;

      } else if (action.equals("canShowWithPlacement")) {

         final int adType = args.getInt(0);
         final String placementName = args.getString(1);

         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               if (!mIsInitialized) {
                  callbackContext.error(UNINITIALIZED);
                  return;
               }
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Appodeal.canShow(adType, placementName)));
            }
         });
         return true;

      } else if (action.equals("cache")) {

         final int adType = args.getInt(0);
         // The activity is captured on the calling thread and used inside the runnable for the
         // cache call.
         final Activity activity = cordova.getActivity();

         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               if (!mIsInitialized) {
                  callbackContext.error(UNINITIALIZED);
                  return;
               }
               Appodeal.cache(activity, adType);
               callbackContext.success();
            }
         });
         return true;

      } else if (action.equals("show")) {

         final int adType = args.getInt(0);
         final Activity activity = cordova.getActivity();

         activity.runOnUiThread(new Runnable() {
            public void run() {
               if (!mIsInitialized) {
                  callbackContext.error(UNINITIALIZED);
                  return;
               }
               boolean ok;
               // Types 4, 16 and 8 take the banner-view path; every other type goes straight to
               // Appodeal.show.
               if (adType == 4 || adType == 16 || adType == 8) {
                  // Banner types are shown through a banner view placed next to the web view
                  ok = showBanner(activity, adType, null);
               } else {
                  ok = Appodeal.show(activity, adType);
               }
               // The boolean from the SDK or from showBanner is returned as an OK result, so a
               // failed show is not an error callback.
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ok));
            }
         });
         return true;

      } else if (action.equals("showWithPlacement")) {

         // Same routing as show, with the placement name passed through to showBanner or
         // Appodeal.show.
         final int adType = args.getInt(0);
         final String placementName = args.getString(1);
         final Activity activity = cordova.getActivity();

         activity.runOnUiThread(new Runnable() {
            public void run() {
               if (!mIsInitialized) {
                  callbackContext.error(UNINITIALIZED);
                  return;
               }
               boolean ok;
               if (adType == 4 || adType == 16 || adType == 8) {
                  // Banner types are shown through a banner view placed next to the web view
                  ok = showBanner(activity, adType, placementName);
               } else {
                  ok = Appodeal.show(activity, adType, placementName);
               }
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ok));
            }
         });
         return true;
         
      } else if (action.equals("hide")) {

         final int adType = args.getInt(0);
         final Activity activity = cordova.getActivity();

         activity.runOnUiThread(new Runnable() {
            public void run() {
               if (!mIsInitialized) {
                  callbackContext.error(UNINITIALIZED);
                  return;
               }
               if (adType == 4 || adType == 16 || adType == 8) {
                  // Banner types were shown as the banner view (type 64); hide that and undo the wrapping
                  Appodeal.hide(activity, 64);
                  destroy();
               } else {
                  // Non-banner types are hidden directly with the type JavaScript passed.
                  Appodeal.hide(activity, adType);
               }
               // Reports success regardless of whether anything was visible to hide.
               callbackContext.success();
            }
         });
         return true;

      } else if (action.equals("setCustomFilter")) {

         final String filterName = args.getString(0);
         final boolean value = args.getBoolean(1);

         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               // Not gated on mIsInitialized, so filters can be set before initialize.
               Appodeal.setCustomFilter(filterName, value);
               callbackContext.success();
            }
         });
         return true;

      } else if (action.equals("isRewardedReadyForShow")) {

         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               if (!mIsInitialized) {
                  callbackContext.error(UNINITIALIZED);
                  return;
               }
               // Ad type 128 is hard-coded here; no argument is read for this action.
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Appodeal.isLoaded(128)));
            }
         });
         return true;

      } else if (action.equals("isInitalizedForAdType")) {

         final int adType = args.getInt(0);

         cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               if (!mIsInitialized) {
                  callbackContext.error(UNINITIALIZED);
                  return;
               }
               // Asks the SDK about one ad type, but only after the plugin-level flag is set;
               // before that the caller gets the Uninitialized error.
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Appodeal.isInitialized(adType)));
            }
         });
         return true;

      } else if (action.equals("notificationChannel")) {
         synchronized (mNotificationChannelLock) {
            // No result is sent now; the context stays open and sendNotification later pushes each
            // event to it with keepCallback.
            mNotificationChannel = callbackContext;
            return true;
         }
      }

      // Returning false lets Cordova report the action as unknown to JavaScript.
      return false;
   }

   /*
    * Wraps the web view in a vertical layout and places the banner view
    * above (type 16) or below it, then shows the banner.
    */
   private boolean showBanner(Activity activity, int adType, String placement) {

      // Undoes any earlier wrapping first, so repeated show calls do not nest wrappers or leave an
      // old banner view in place.
      destroy();

      View vwWebview = webView.getView();

      LinearLayout newParent = new LinearLayout(vwWebview.getContext());
      newParent.setOrientation(LinearLayout.VERTICAL);
      // The wrapper takes over the web view's original layout params, so it fills the slot the web
      // view held; destroy gives these params back to the web view.
      newParent.setLayoutParams(vwWebview.getLayoutParams());
      ViewGroup oldParent = (ViewGroup) vwWebview.getParent();
      int index = oldParent.indexOfChild(vwWebview);
      // Inserted at the web view's index, which pushes the web view one place on; e.g. web view at
      // 0 moves to 1, and removing it leaves the wrapper at 0.
      oldParent.addView(newParent, index);
      oldParent.removeView(vwWebview);

      // Weight 1 lets the web view take all vertical space left after the banner view measures
      // itself.
      vwWebview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

      mBannerView = Appodeal.getBannerView(activity);
      mBannerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      // The later call wins, so the banner view ends up with a hardware layer.
      mBannerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

      // Type 16 puts the banner above the web view; types 4 and 8 put it below.
      if (adType == 16) {
         newParent.addView(mBannerView);
         newParent.addView(vwWebview);
      } else {
         newParent.addView(vwWebview);
         newParent.addView(mBannerView);
      }
      newParent.bringToFront();
      newParent.requestLayout();
      newParent.requestFocus();

      // Now that the view is set, tell Appodeal to show the banner view (type 64).
      boolean ok;
      // The placement is null when called from show and the JavaScript placement name when called
      // from showWithPlacement.
      if (placement == null) {
         ok = Appodeal.show(activity, 64);
      } else {
         ok = Appodeal.show(activity, 64, placement);
      }
      return ok;
   }

   /**
    * Precondition: the banner view is still a child of the wrapper made by showBanner, which is
    * itself inside the web view's original parent; with no banner view it does nothing.
    */
   private void destroy() {

      if (mBannerView == null) {
         return;
      }
      ViewGroup newParent = (ViewGroup) mBannerView.getParent();
      ViewGroup oldParent = (ViewGroup) newParent.getParent();

      newParent.removeView(mBannerView);
      // Cleared before the web view is moved, so a later destroy call returns early instead of
      // unwrapping twice.
      mBannerView = null;

      View vwWebView = webView.getView();
      newParent.removeView(vwWebView);
      // Restores the params the wrapper copied from the web view in showBanner.
      vwWebView.setLayoutParams(newParent.getLayoutParams());

      // Inserting at the wrapper's index puts the web view back in its old slot; e.g. wrapper at 0
      // shifts to 1, then its removal leaves the web view at 0.
      oldParent.addView(vwWebView, oldParent.indexOfChild(newParent));
      oldParent.removeView(newParent);
   }

   /**
    * Builds e.g. {"adType":4,"_eventType":"banneradloaded"} for the JavaScript event listener.
    */
   private JSONObject createPayload(int adType, String eventType) {
      JSONObject retval = new JSONObject();
      try {
         retval.put("adType", adType).put("_eventType", eventType);
      } catch (JSONException e) {
         // A JSONException is only printed; the object is still returned with whatever fields were
         // set.
         e.printStackTrace();
      }
      return retval;
   }

   /**
    * Events raised before JavaScript registers a channel are dropped, not queued.
    */
   private void sendNotification(JSONObject payload) {
      // No channel registered yet: nothing to notify
      if (this.mNotificationChannel == null) {
         return;
      }
      PluginResult result = new PluginResult(PluginResult.Status.OK, payload);
      // Keeps the JavaScript callback registered so the same channel can receive every later event
      // instead of only the first.
      result.setKeepCallback(true);
      this.mNotificationChannel.sendPluginResult(result);
   }
}
