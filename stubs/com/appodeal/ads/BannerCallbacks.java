// Stand-in for the Appodeal Android SDK, which no registry here serves: only what CDVAppodeal uses.
package com.appodeal.ads;

public interface BannerCallbacks {
   void onBannerLoaded(int height, boolean isPrecache);

   void onBannerFailedToLoad();

   void onBannerShown();

   void onBannerShowFailed();

   void onBannerClicked();

   void onBannerExpired();
}
