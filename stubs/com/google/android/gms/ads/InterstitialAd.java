// Stand-in for the ads SDK's InterstitialAd (an ad service, not rebuilt): no ad is fetched or
// shown. loadAd makes the ad loaded; show() uses it up and closes it on the main thread's next
// turn, calling the listener's onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private boolean loaded = false;
    private AdListener listener;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void loadAd(AdRequest request)
    {
        // Sets loaded even with no ad unit id, where the SDK's loadAd throws IllegalStateException
        // if none was set.
        loaded = true;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }

    public void setAdListener(AdListener adListener)
    {
        listener = adListener;
    }
}
