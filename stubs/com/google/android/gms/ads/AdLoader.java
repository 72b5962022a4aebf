// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here). An ad unit serves only
// the ads queued for it by queueStandInAd, one per load, delivered on the main looper; a unit with
// none left fails with LoadAdError code 3 (no fill). It makes no network call.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class AdLoader {
  private static final int ERROR_CODE_NO_FILL = 3;
  private static final Map<String, Queue<NativeAd>> QUEUED = new HashMap<>();

  private final Builder builder;

  private AdLoader(Builder builder) {
    this.builder = builder;
  }

  /** The stand-in's own call: queues one ad for the next load of that ad unit. */
  public static synchronized void queueStandInAd(String adUnitId, String headline, String body, String callToAction) {
    QUEUED.computeIfAbsent(adUnitId, unit -> new ArrayDeque<>()).add(new NativeAd(headline, body, callToAction));
  }

  private static synchronized NativeAd nextAd(String adUnitId) {
    Queue<NativeAd> ads = QUEUED.get(adUnitId);
    return ads == null ? null : ads.poll();
  }

  public void loadAd(AdRequest request) {
    NativeAd ad = nextAd(builder.adUnitId);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (ad != null) {
        builder.nativeAdListener.onNativeAdLoaded(ad);
      } else if (builder.adListener != null) {
        builder.adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill."));
      }
    });
  }

  public static class Builder {
    private final String adUnitId;
    private NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private AdListener adListener;

    public Builder(Context context, String adUnitId) {
      this.adUnitId = adUnitId;
    }

    public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
      this.nativeAdListener = listener;
      return this;
    }

    public Builder withAdListener(AdListener listener) {
      this.adListener = listener;
      return this;
    }

    public AdLoader build() {
      return new AdLoader(this);
    }
  }
}
