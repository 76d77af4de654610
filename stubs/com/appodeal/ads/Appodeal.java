// Stand-in for the Appodeal Android SDK, which no registry here serves: only what CDVAppodeal uses.
// No network: an initialized ad type loads at once, and events go straight to the callbacks.
package com.appodeal.ads;

import android.app.Activity;
import android.view.View;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Appodeal {
   // The ad type bits of each family; a type acts on every family it shares a bit with.
   private static final int INTERSTITIAL = 3;
   private static final int BANNER = 4 | 8 | 16 | 64;
   private static final int REWARDED_VIDEO = 128;
   private static final int[] FAMILIES = {INTERSTITIAL, BANNER, REWARDED_VIDEO};

   private static BannerCallbacks bannerCallbacks;
   private static InterstitialCallbacks interstitialCallbacks;
   private static RewardedVideoCallbacks rewardedVideoCallbacks;
   private static int initializedTypes;
   private static int loadedTypes;
   private static int noAutoCacheTypes;
   private static Log.LogLevel logLevel = Log.LogLevel.none;
   private static final Map<String, Boolean> customFilters = new HashMap<>();
   private static BannerView bannerView;

   public static void setBannerCallbacks(BannerCallbacks callbacks) {
      bannerCallbacks = callbacks;
   }

   public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
      interstitialCallbacks = callbacks;
   }

   public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
      rewardedVideoCallbacks = callbacks;
   }

   public static void initialize(Activity activity, String appKey, int adTypes, ApdInitializationCallback callback) {
      loadedTypes = 0;
      initializedTypes = families(adTypes);
      cache(activity, initializedTypes & ~noAutoCacheTypes);
      // Reports completion synchronously with no errors, before initialize returns; the real SDK
      // calls this back later, once its network setup has finished.
      callback.onInitializationFinished(Collections.emptyList());
   }

   public static void setAutoCache(int adTypes, boolean autoCache) {
      if (autoCache) {
         noAutoCacheTypes &= ~families(adTypes);
      } else {
         noAutoCacheTypes |= families(adTypes);
      }
   }

   public static void setLogLevel(Log.LogLevel level) {
      logLevel = level;
   }

   public static void setCustomFilter(String name, boolean value) {
      customFilters.put(name, value);
   }

   public static void cache(Activity activity, int adTypes) {
      for (int family : FAMILIES) {
         if ((family & adTypes) == 0) {
            continue;
         }
         boolean ok = (family & initializedTypes) != 0;
         if (ok) {
            loadedTypes |= family;
         }
         if (family == INTERSTITIAL) {
            if (ok) interstitialCallbacks.onInterstitialLoaded(false); else interstitialCallbacks.onInterstitialFailedToLoad();
         } else if (family == BANNER) {
            if (ok) bannerCallbacks.onBannerLoaded(BannerView.HEIGHT, false); else bannerCallbacks.onBannerFailedToLoad();
         } else {
            if (ok) rewardedVideoCallbacks.onRewardedVideoLoaded(false); else rewardedVideoCallbacks.onRewardedVideoFailedToLoad();
         }
      }
   }

   public static boolean isLoaded(int adType) {
      return (loadedTypes & adType) != 0;
   }

   public static boolean canShow(int adType) {
      return isLoaded(adType);
   }

   public static boolean canShow(int adType, String placement) {
      return isLoaded(adType);
   }

   public static boolean isInitialized(int adType) {
      return (initializedTypes & adType) != 0;
   }

   public static boolean show(Activity activity, int adType) {
      boolean shown = false;
      for (int family : FAMILIES) {
         if ((family & adType) == 0) {
            continue;
         }
         boolean ok = (family & loadedTypes) != 0;
         shown |= ok;
         if (family == INTERSTITIAL) {
            if (ok) {
               loadedTypes &= ~family;
               interstitialCallbacks.onInterstitialShown();
               // Closes the interstitial right after showing it; the real SDK sends
               // onInterstitialClosed only when the user dismisses the ad.
               interstitialCallbacks.onInterstitialClosed();
            } else {
               interstitialCallbacks.onInterstitialShowFailed();
            }
         } else if (family == BANNER) {
            if (ok) {
               if (bannerView != null) bannerView.setVisibility(View.VISIBLE);
               bannerCallbacks.onBannerShown();
            } else {
               bannerCallbacks.onBannerShowFailed();
            }
         } else {
            if (ok) {
               loadedTypes &= ~family;
               rewardedVideoCallbacks.onRewardedVideoShown();
               rewardedVideoCallbacks.onRewardedVideoFinished(0, null);
               rewardedVideoCallbacks.onRewardedVideoClosed(true);
            } else {
               rewardedVideoCallbacks.onRewardedVideoShowFailed();
            }
         }
      }
      return shown;
   }

   public static boolean show(Activity activity, int adType, String placement) {
      return show(activity, adType);
   }

   public static BannerView getBannerView(Activity activity) {
      bannerView = new BannerView(activity);
      return bannerView;
   }

   public static void hide(Activity activity, int adType) {
      if ((BANNER & adType) != 0 && bannerView != null) {
         bannerView.setVisibility(View.GONE);
      }
   }

   private static int families(int adTypes) {
      int mask = 0;
      for (int family : FAMILIES) {
         if ((family & adTypes) != 0) {
            mask |= family;
         }
      }
      return mask;
   }
}
