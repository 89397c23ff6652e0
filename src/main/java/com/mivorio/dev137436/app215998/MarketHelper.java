package com.mivorio.dev137436.app215998;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store helpers for the Market commands: which store the device has and how to open a link in it.
 */
public final class MarketHelper {

  private static final String DETAILS_ID = "details?id=";

  public static boolean isAmazonDevice() {
    return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * @return {@code android?p=<package>} for a {@code details?id=} link, or "" for any other link
   */
  public static String getAmazonAppId(String link) {
    if (!link.startsWith(DETAILS_ID)) {
      return "";
    }
    return "android?p=" + link.substring(DETAILS_ID.length());
  }

  /**
   * @return true when the alternate_store setting names a store link prefix
   */
  public static boolean hasAlternateStore() {
    Context context = currentApplication();
    return context != null && context.getString(R.string.alternate_store).length() > 0;
  }

  /**
   * @return the alternate store's link for {@code link}
   */
  public static String getAlternateStoreLink(Context context, String link) {
    return context.getString(R.string.alternate_store) + link;
  }

  /**
   * Views {@code link}, or {@code fallbackLink} when no app takes the first.
   */
  public static void openLink(Context context, String link, String fallbackLink) {
    try {
      context.startActivity(viewIntent(link));
    } catch (ActivityNotFoundException e) {
      context.startActivity(viewIntent(fallbackLink));
    }
  }

  private static Intent viewIntent(String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  // hasAlternateStore is called without a context, so the setting is read through the running
  // application.
  private static Context currentApplication() {
    try {
      return (Context) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    } catch (Exception e) {
      return null;
    }
  }
}
