/*
 * Checks that a signed-out launch of AuthActivity loads its sign-in page into the auth WebView
 * through loadDataWithBaseURL, with a fixed base URL. It also checks that the page names the
 * NativeAuth interface and that this JavaScript interface is registered on the WebView.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.auth.FirebaseAuth;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsTheSignInPageFromTheAssets() {
        // Signing out first keeps a user from an earlier test from carrying over into this launch.
        FirebaseAuth.getInstance().signOut();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Robolectric records only the last loadDataWithBaseURL call, so null here means the page
        // came some other way or not at all.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.authWeb).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertEquals("https://chitrivo-login.local/", page.baseUrl);
        assertTrue(page.data.contains("NativeAuth"));
        assertNotNull(shadowOf(activity.authWeb).getJavascriptInterface("NativeAuth"));
    }
}
