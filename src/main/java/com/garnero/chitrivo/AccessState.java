/*
 * Tracks whether the signed-in user has been blocked by the cloud service and, if so, replaces the
 * task with BlockedActivity. The flag is kept per user ID in private shared preferences. observe
 * writes it from a /v1/me response for the user it was requested for and block sets it directly;
 * blocked and permit read it. check decides whether a fresh server check is due, runs it on the
 * single worker thread, then calls back on the activity's UI thread only if access is still
 * permitted.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AccessState {
  /**
   * Fifteen minutes; inside this window after a check for the same user, check trusts the stored
   * flag instead of asking the server.
   */
  private static final long MIN_FOREGROUND_CHECK_MS = 15L * 60L * 1000L;
  static final ExecutorService worker = Executors.newSingleThreadExecutor();

  // Last access check and the Firebase user it was made for.
  static volatile String checkedUid = "";
  static volatile long checkedAt = 0L;
  /**
   * Set once a launch is posted; while it stays set, show starts no further BlockedActivity.
   */
  static volatile boolean opening = false;

  static Context context() {
    return FirebaseApp.getInstance().getApplicationContext();
  }

  static String uid() {
    try {
      return AuthActivity.uid();
    } catch (Exception error) {
      return "";
    }
  }

  static boolean blocked() {
    return context()
        .getSharedPreferences("account_access", Context.MODE_PRIVATE)
        .getBoolean("blocked_" + uid(), false);
  }

  static void observe(JSONObject response, String requestUid) {
    JSONObject access = response.optJSONObject("access");
    // A missing access object, one marked unavailable, or one requested for a user who is no
    // longer signed in leaves the stored flag and check time untouched, so the next check asks the
    // server again.
    if (access == null || access.optBoolean("unavailable", false) || !requestUid.equals(uid())) return;
    boolean isBlocked = "blocked".equals(access.optString("status"));
    context()
        .getSharedPreferences("account_access", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("blocked_" + requestUid, isBlocked)
        .apply();
    checkedUid = requestUid;
    checkedAt = System.currentTimeMillis();
    if (isBlocked) show();
  }

  static void block() {
    context()
        .getSharedPreferences("account_access", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("blocked_" + uid(), true)
        .apply();
    show();
  }

  static void show() {
    new Handler(Looper.getMainLooper())
        .post(
            () -> {
              // Runs on the main thread; CLEAR_TASK removes the task's existing activities before
              // the blocked screen opens.
              if (BlockedActivity.visible || opening) return;
              opening = true;
              context()
                  .startActivity(
                      new Intent(context(), BlockedActivity.class)
                          .addFlags(
                              Intent.FLAG_ACTIVITY_NEW_TASK
                                  | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            });
  }

  static boolean permit() {
    if (blocked()) {
      show();
      return false;
    }
    return true;
  }

  static void check(Activity activity, boolean force, Runnable allowed) {
    if (!force
        && uid().equals(checkedUid)
        && System.currentTimeMillis() - checkedAt < MIN_FOREGROUND_CHECK_MS) {
      if (permit()) allowed.run();
      return;
    }
    // Captured before the request so that, if the signed-in user changes while it runs, its answer
    // and the callback are dropped.
    String requestUid = uid();
    worker.execute(
        () -> {
          try {
            // Network or parse failures are swallowed; the callback below still runs, judged by
            // the previously stored flag.
            observe(CloudSync.request("GET", "/v1/me", null), requestUid);
          } catch (Exception ignored) {
          }
          activity.runOnUiThread(
              () -> {
                if (!activity.isFinishing()
                    && !activity.isDestroyed()
                    && requestUid.equals(uid())
                    && permit()) {
                  allowed.run();
                }
              });
        });
  }
}
