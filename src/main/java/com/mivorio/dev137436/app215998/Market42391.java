/*
 * Opens a store page for a link read from a string resource. The route depends on what
 * MarketHelper reports about the device: an Amazon device, an alternate store, or otherwise Google
 * Play. Each route passes a primary URI and a web fallback to MarketHelper.openLink.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.widget.Toast;

/**
 * Command to open the configured store link in the market available on this device
 */
public class Market42391 {
  public void runIntent(Context context) {
    String link = context.getApplicationContext()
        .getResources().getString(R.string.Market42391_sublink);
    String fallbackLink = "";
    if (MarketHelper.isAmazonDevice()) {
      String appId = MarketHelper.getAmazonAppId(link);
      // With an empty app id no URL is built, and only a short toast is shown.
      if (appId.length() > 0) {
        MarketHelper.openLink(
            context,
            "amzn://apps/" + appId,
            "http://www.amazon.com/gp/mas/dl/" + appId
        );
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (MarketHelper.hasAlternateStore()) {
      String storeLink = MarketHelper.getAlternateStoreLink(context, link);
      // A null or empty store link opens nothing, with no message shown.
      if (storeLink != null && !storeLink.equals("")) {
        MarketHelper.openLink(
            context,
            storeLink,
            storeLink
        );
      }
    } else {
      if (link.startsWith("details?") || link.startsWith("developer?")) {
        fallbackLink = "http://play.google.com/store/apps/" + link;
      } else if (link.startsWith("dev?")) {
        fallbackLink = "https://play.google.com/store/apps/" + link;
      } else {
        fallbackLink = "http://play.google.com/store/" + link;
      }
      MarketHelper.openLink(
          context,
          "market://" + link,
          fallbackLink
      );
    }
  }
}
