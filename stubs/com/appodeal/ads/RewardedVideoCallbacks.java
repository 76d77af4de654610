// Stand-in for the Appodeal Android SDK, which no registry here serves: only what CDVAppodeal uses.
package com.appodeal.ads;

public interface RewardedVideoCallbacks {
   void onRewardedVideoLoaded(boolean isPrecache);

   void onRewardedVideoFailedToLoad();

   void onRewardedVideoShown();

   void onRewardedVideoShowFailed();

   void onRewardedVideoClicked();

   void onRewardedVideoFinished(double amount, String name);

   void onRewardedVideoClosed(boolean finished);

   void onRewardedVideoExpired();
}
