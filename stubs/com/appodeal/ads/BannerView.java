// Stand-in for the Appodeal Android SDK, which no registry here serves: only what CDVAppodeal uses.
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/** A plain grey strip where a banner would be; hidden until a banner is shown. */
public class BannerView extends FrameLayout {
   static final int HEIGHT = 50;

   public BannerView(Context context) {
      super(context);
      setBackgroundColor(Color.GRAY);
      setMinimumHeight((int) (HEIGHT * context.getResources().getDisplayMetrics().density));
      setVisibility(GONE);
   }
}
