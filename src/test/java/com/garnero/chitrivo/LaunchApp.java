/*
 * Launches one activity under Robolectric and reports what it shows. launch finds the launcher
 * activity for the app's package, or builds the class name from launch.activity, and sets it up.
 * It then runs the main looper idle fifty times with 100 ms sleeps between passes, about five
 * seconds, before printing. print walks the view tree depth-first, indenting two spaces per level
 * and adding TextView text, WebView URLs and a hidden marker.
 */
package com.garnero.chitrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import local.server.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=LaunchApp`. It brings up the
 * local replacements of the app's servers, starts the manifest's launcher activity (or the activity
 * named by -Dlaunch.activity=SimpleName), lets it settle, then prints the screen's view tree, the
 * app's log lines and writes target/launch.png. Surefire's default includes do not match it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        LocalServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        String wanted = System.getProperty("launch.activity", "");
        // The first launcher match is used; if there is no match, get(0) throws.
        String name = launchers.get(0).activityInfo.name;
        // A non-empty launch.activity is a simple class name resolved in this class's package.
        if (!wanted.isEmpty()) name = getClass().getPackage().getName() + "." + wanted;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
        // The real sleeps give other threads time to post work, which the next idle pass then
        // runs.
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        Activity shown = activity;
        // Only reports whether the activity started another one; the printed tree is still the
        // launched activity's own.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("== " + type.getSimpleName() + (next == null ? "" : " (started " + next.getComponent() + ")"));
        View root = shown.getWindow().getDecorView();
        print(root, "");
        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println(item.tag + ": " + item.msg);
        // Math.max(1, ...) keeps the bitmap valid when the decor view has zero size, since
        // createBitmap rejects zero dimensions.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== screenshot " + png.getAbsolutePath());
    }

    static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
        // For a WebView, prints the last loaded URL and, if data was loaded with a base URL, that
        // base.
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            line += " url=" + shadowOf(web).getLastLoadedUrl();
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null) line += " data base=" + shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        }
        if (view.getVisibility() != View.VISIBLE) line += " (hidden)";
        System.out.println(line);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
