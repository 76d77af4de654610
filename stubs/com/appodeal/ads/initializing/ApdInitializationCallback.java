// Stand-in for the Appodeal Android SDK, which no registry here serves: only what CDVAppodeal uses.
package com.appodeal.ads.initializing;

import java.util.List;

public interface ApdInitializationCallback {
   void onInitializationFinished(List<ApdInitializationError> errors);
}
