/*
 * Shows an ad from one ad unit, recolouring the view first when the theme is dark; other themes
 * keep the layout's colours.
 */
package com.evvinia.admob;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;

/** Shows an ad from one ad unit in a theme: "dark" gives light text on a dark background. */
public class OAdFragment extends AdFragment {
  private String theme;

  public OAdFragment(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  public void setUpgradeProListener(OAdFragmentContract.OAdFragmentUpgradeProListener listener) {
    setUpgradeProAction(listener::onAdUpgradePro);
  }

  public void setTheme(String theme) {
    this.theme = theme;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // equals is called on the literal, so a null theme counts as not dark.
    if ("dark".equals(theme)) {
      view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.ad_background_dark));
      // Only headline and body get the light text; the call-to-action keeps its colour.
      int textColor = ContextCompat.getColor(view.getContext(), R.color.ad_text_dark);
      ((TextView) view.findViewById(R.id.ad_headline)).setTextColor(textColor);
      ((TextView) view.findViewById(R.id.ad_body)).setTextColor(textColor);
    }
    // Last, so the base class then shows a kept ad or requests one.
    super.onViewCreated(view, savedInstanceState);
  }
}
