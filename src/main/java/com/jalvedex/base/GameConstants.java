package com.jalvedex.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

public class GameConstants {

  private GameConstants() {}

  public static final String CONTENT_WEB_BUNDLE_PREFIX = "file:///android_asset/";
  public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.package.webcache/cache/";

  public static final int K_HTTP_CONNECTION_MAX = 4;
  public static final int K_TCP_REQUEST_MAX = 2;
  public static final int K_HTTP_CONNECTION_TIMEOUT = 15000;
  public static final int K_TCP_CONNECTION_TIMEOUT = 60000;

  /**
   * Unlike the other cache names, this prefix starts with a double quote character.
   */
  public static final String PROTOCOL_CACHE_PREFIX = "\"papaya_cache";
  public static final String PROTOCOL_CACHE_FILE = "papaya_cache_file";
  public static final String PROTOCOL_CACHE_CSS = "papaya_cache_css";
  public static final String PROTOCOL_CACHE_BUNDLE = "papaya_cache_bundle";
  public static final String PROTOCOL_CACHE_CDN = "papaya_cache_cdn";

  public static final int CONNECTION_HTTP = 0;
  public static final int CONNECTION_TCP = 1;

  public static final int REQUEST_FILE = 0;
  public static final int REQUEST_CSS = 1;
  public static final int REQUEST_FORM = 2;

  /**
   * The view id is looked up by name at runtime, and getIdentifier returns 0 when no resource has
   * that name.
   */
  private static int getViewId(Context context, String id) {
    return context.getResources().getIdentifier(id, "id", context.getPackageName());
  }

  /**
   * Reusing the same id replaces a notification already shown under it. The layout
   * ppy_notification_type1 must contain views named af_title and af_desc.
   */
  public static void showStatusBarNotification(Context _ctx, String title, String content, int number, PendingIntent contentIntent, int id) {
    Notification n = new Notification();
    n.when = System.currentTimeMillis();
    n.defaults = Notification.DEFAULT_ALL;
    n.flags |= Notification.FLAG_SHOW_LIGHTS;
    n.flags |= Notification.FLAG_AUTO_CANCEL;
    PackageManager pm = _ctx.getPackageManager();
    try {
      ApplicationInfo info = pm.getApplicationInfo(_ctx.getPackageName(), 0);
      n.icon = info.icon;
    }
    catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, the icon stays unset and the notification is still posted.
      e.printStackTrace();
    }
    n.number = number;
    int lid = _ctx.getResources().getIdentifier("ppy_notification_type1", "layout", _ctx.getPackageName());
    RemoteViews contentView = new RemoteViews(_ctx.getPackageName(), lid);
    int af_title_id = getViewId(_ctx, "af_title");
    int af_desc_id = getViewId(_ctx, "af_desc");
    contentView.setTextViewText(af_title_id, title);
    contentView.setTextViewText(af_desc_id, content);
    n.contentView = contentView;
    n.contentIntent = contentIntent;
    NotificationManager nm = (NotificationManager) _ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(id, n);
  }
}
