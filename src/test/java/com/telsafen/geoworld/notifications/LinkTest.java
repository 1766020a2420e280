/*
 * Checks how the in-app browser routes links. Each test signs in, opens the browser on the About
 * page, and calls the WebView client's shouldOverrideUrlLoading directly with a URL. It then reads
 * which screen the browser started and with which extras. Links on the app's own site map to
 * native screens. Some are resolved by the server first: the feed opens at once and their screen
 * starts later, which startedScreen waits for. Links to other hosts return false and stay in the
 * browser.
 */
package com.telsafen.geoworld.notifications;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.activities.GroupListingActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.PageActivity;
import com.telsafen.geoworld.activities.PostActivity;
import com.telsafen.geoworld.activities.PostCreateActivity;
import com.telsafen.geoworld.activities.ProfileActivity;
import com.telsafen.geoworld.activities.WebViewBrowserActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkTest extends BackendTestBase {

    /**
     * Set by openBrowser, which every test calls first; all the helpers below read it.
     */
    private WebViewBrowserActivity browser;

    /** Signs in and opens the in-app browser on the About page, as the side menu does. */
    private void openBrowser() throws Exception {
        signIn("maria.lopez@geoworld.test");
        browser = open(new Intent(RuntimeEnvironment.getApplication(), WebViewBrowserActivity.class)
                .putExtra("URL", ConstantValuesHelper.getBaseUrl() + "/about?mobile=1").putExtra("TITLE", "About"));
    }

    /** Follows a link in the page; returns whether the app took it over. */
    private boolean follow(String url) {
        while (shadowOf(browser).getNextStartedActivity() != null) ;
        // The loop above empties the queue of started screens, so anything found afterwards was
        // started by this link alone.
        WebView web = browser.findViewById(R.id.web_view_browser);
        // Calls the client the way the WebView would for a navigation; true means the app handled
        // the URL itself instead of loading it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** Follows a link of the app's site and returns the first screen it starts. */
    private Intent followSite(String path) {
        assertTrue(follow(ConstantValuesHelper.getBaseUrl() + path));
        // Returns only the first started screen. Tests that must prove nothing else started call
        // getNextStartedActivity again and expect null.
        return shadowOf(browser).getNextStartedActivity();
    }

    /** Waits until the browser starts a screen of the given class (skipping others) and returns it. */
    private Intent startedScreen(Class<? extends Activity> type) {
        // The array carries the matching intent out of the lambda passed to waitUntil.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Screens of other classes, such as the feed that server-resolved links open at once,
            // are consumed and dropped.
            for (Intent i; (i = shadowOf(browser).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void followingACompanyLinkOpensThatPage() throws Exception {
        openBrowser();
        assertTrue(follow(ConstantValuesHelper.getBaseUrl() + "/company/terra-drilling"));
        Intent page = startedScreen(PageActivity.class);
        // The company alias is resolved to page id 1 before the page screen is started.
        assertEquals(1, page.getIntExtra("pageId", 0));
        PageActivity screen = open(page);
        waitUntil(() -> shows(screen, "Terra Drilling SA"));
    }

    @Test
    public void linksMapToTheirScreensAndOtherSitesStayInTheBrowser() throws Exception {
        openBrowser();
        Intent i = followSite("/posts/7");
        assertEquals(PostActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("7", i.getStringExtra("id"));
        // The connection requests and Q&A links pick a tab through the REDIR_TAB extra instead of
        // naming their own screen.
        assertEquals("CONTACTS", followSite("/connection/requests").getStringExtra("REDIR_TAB"));
        assertEquals("QA", followSite("/qa").getStringExtra("REDIR_TAB"));
        // The numeric group_id from the query string is passed on as the int extra groupId.
        i = followSite("/groups/field-trips?group_id=3");
        assertEquals(GroupActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("groupId", 0));
        assertEquals(PostCreateActivity.class.getName(), followSite("/event-engagement-post").getComponent().getClassName());
        assertEquals(GroupListingActivity.class.getName(),
                followSite("/learn-what-you-can-do?base=groups").getComponent().getClassName());
        i = followSite("/jobs");
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // /jobs opens the main screen with no extras at all.
        assertNull(i.getExtras());

        // A link to another host returns false, so the WebView loads it itself and no screen is
        // started.
        assertFalse(follow("https://example.org/geology"));
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void eachLinkStartsItsScreenOnceAndBrokenLinksFallBack() throws Exception {
        openBrowser();
        assertEquals(GroupActivity.class.getName(), followSite("/groups/field-trips?group_id=3").getComponent().getClassName());
        // A second poll must come back empty: a mapped link starts its screen exactly once.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals("QA", followSite("/qa/which-drill-bit").getStringExtra("REDIR_TAB"));
        assertNull(shadowOf(browser).getNextStartedActivity());
        // Without a known base parameter this path carries a message for the user instead of a
        // target screen.
        assertEquals("Not supported yet, try on browser", followSite("/learn-what-you-can-do").getStringExtra("REDIR_MESSAGE"));
        // Links resolved by the server open the feed at once (their screen follows the answer);
        // a group_id that is no number opens the feed alone.
        for (String path : new String[]{"/profile/jonas.weber", "/company/terra-drilling", "/albums/quarry-walls",
                "/blogs/field-notes", "/groups/karst-club", "/groups/karst-club/discussions/cave-maps",
                "/download/file/report", "/groups/field-trips?group_id=", "/groups/field-trips?group_id=abc"}) {
            // followSite takes the feed, which these links start first, and the loop checks that
            // nothing else was started at that moment.
            Intent i = followSite(path);
            assertEquals(path, MainActivity.class.getName(), i.getComponent().getClassName());
            assertNull(path, i.getExtras());
            assertNull(path, shadowOf(browser).getNextStartedActivity());
        }
    }

    @Test
    public void anUnmappableLinkReturnsToTheMainScreenWithAMessage() throws Exception {
        openBrowser();
        // The events base has no screen, so the main screen is opened with the message and has to
        // display it.
        MainActivity main = open(followSite("/learn-what-you-can-do?base=events"));
        waitUntil(() -> shows(main, "Not supported yet, try on browser"));
    }

    @Test
    public void profileAliasesAreResolvedByTheServer() throws Exception {
        openBrowser();
        assertTrue(follow(ConstantValuesHelper.getBaseUrl() + "/profile/jonas.weber"));
        // The alias jonas.weber resolves to user id 2.
        assertEquals(2, startedScreen(ProfileActivity.class).getIntExtra("userId", 0));

        assertTrue(follow(ConstantValuesHelper.getBaseUrl() + "/profile/nobody.here"));
        // An alias unknown to the server ends in a toast once the answer arrives.
        waitUntil(() -> "Link not found.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
