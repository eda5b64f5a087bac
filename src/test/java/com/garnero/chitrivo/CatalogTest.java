/*
 * Checks the studio catalog the app hands to the page through receiveStudioCatalog. It must arrive
 * and match centralCatalog, and with cloud.down set it must be restored for the same account but
 * not for another. Only an admin's import may reach the server, and a logo given through
 * playerLogo must reach the player. delivered reloads the page and parses the first delivery whose
 * JSON starts with a quoted key.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import local.server.LocalServer;
import org.json.JSONObject;
import org.junit.Test;

/** The studio catalog (issue 11): delivery, the per-account cache offline, admin imports. */
public class CatalogTest extends AppTest {
    /**
     * The delivery call as the recorded scripts show it; the window check makes it run only when
     * the page defines receiveStudioCatalog.
     */
    static final String DELIVERY = "window.receiveStudioCatalog&&receiveStudioCatalog(";

    @Test
    public void theCatalogReachesThePageAndIsRestoredOfflineForItsAccountOnly() throws Exception {
        signIn("viewer@example.com");
        MainActivity a = main();
        JSONObject delivered = delivered(a);
        assertTrue(delivered.getJSONObject("titles").has("the-quiet-circuit"));
        assertEquals(delivered.toString(), bridge(a).centralCatalog());

        // cloud.down is removed in finally so that other tests can reach the cloud again.
        LocalServer.state().put("cloud.down", true);
        try {
            MainActivity offline = main();
            assertEquals(delivered.toString(), delivered(offline).toString());
            assertEquals(delivered.toString(), bridge(offline).centralCatalog());
            signIn("other.viewer@example.com");
            // Another account gets an empty catalog while offline, so the restored copy is kept
            // per account.
            assertEquals("{}", bridge(main()).centralCatalog());
        } finally { LocalServer.state().remove("cloud.down"); }
    }

    @Test
    public void anAdminsImportIsPostedAndANonAdminsIsNot() throws Exception {
        LocalServer.state().remove("cloud.imports");
        String body = "{\"provider\":\"nf\",\"batch\":0,\"rows\":[{\"title\":\"Featured\",\"cards\":[{\"id\":\"81000101\"}]}]}";
        signIn("viewer@example.com");
        MainActivity viewer = main();
        delivered(viewer); // after /v1/me
        bridge(viewer).importStudioCatalog(body);
        // Waiting on an empty task sent to the studio worker gives earlier work on it a chance to
        // run before failedImports is read.
        viewer.studio.worker.submit(() -> {}).get();
        assertTrue(viewer.studio.failedImports.isEmpty()); // nothing was sent, so nothing refused

        signIn("admin@example.com");
        MainActivity admin = main();
        delivered(admin);
        assertTrue(bridge(admin).isCatalogAdmin());
        bridge(admin).importStudioCatalog(body);
        @SuppressWarnings("unchecked")
        Map<String, String> imports = (Map<String, String>) LocalServer.state().computeIfAbsent("cloud.imports", k -> new java.util.concurrent.ConcurrentHashMap<>());
        waitFor("the import", () -> imports.containsKey("nf:0"));
        // Both sides are parsed and printed again before comparing, so formatting in the stored
        // body does not count.
        assertEquals(new JSONObject(body).toString(), new JSONObject(imports.get("nf:0")).toString());
    }

    @Test
    public void aLogoThePageRemembersForATitlesReferenceReachesItsPlayer() throws Exception {
        MainActivity a = library("viewer@example.com");
        String logo = delivered(a).getJSONObject("titles").getJSONObject("monsoon-letters").getString("logo"); // "override":false, so the catalog alone leaves the card's logo
        bridge(a).playerLogo("nf:81000103", logo); // the page names each reference provider:id
        assertEquals(logo, play(a, "81000103").titleLogoUrl);
    }

    /** The catalog the app sends once tv-ui.html has loaded (an empty one may come first). */
    static JSONObject delivered(MainActivity a) {
        RecordingWebView.scripts.clear();
        pageLoaded(a);
        return json(script(DELIVERY + "{\""), DELIVERY);
    }
}
