/*
 * Tests Website746628, a WebView screen, by building it with Robolectric and calling its
 * WebViewClient directly through the shadow WebView. The tests cover the refresh spinner, external
 * link schemes turned into intents or toasts, mivorio links, the no-connection dialog and its
 * retry, and Back walking the page history. open stores the activity in screen, which web and
 * client read, so each test opens a screen before it uses them, and opening again replaces it.
 */
package com.mivorio.dev546104.app988566;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * The page expected both when the launcher opens the screen and when a mivorio link names this
     * screen's page.
     */
    private static final String PAGE = "file:///android_asset/Website746628/index.html";

    private Website746628 screen;

    private Website746628 open(Intent intent) {
        screen = Robolectric.buildActivity(Website746628.class, intent).setup().get();
        return screen;
    }

    private ShadowWebView web() {
        return shadowOf(screen.webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    @Test
    public void homeListsAndOpensTheWebScreenWhichLoadsItsPage() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The launcher's class and title arrays are parallel, so the index of the class name is
        // also the row that should read "Website".
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Website746628.class.getName());
        assertEquals("Website", list.getAdapter().getItem(position));
        list.performItemClick(list.getChildAt(position), position, position);
        open(shadowOf(home).getNextStartedActivity());

        assertEquals(PAGE, web().getLastLoadedUrl());
        // Fails for an empty asset, where read returns -1, as well as for a missing one, where
        // open throws.
        assertTrue(screen.getAssets().open("Website746628/index.html").read() > 0);
    }

    @Test
    public void refreshReloadsThePageAndSpinsWhileItLoads() {
        open(null);
        String page = "http://127.0.0.1/other.html";
        client().onPageStarted(screen.webView, page, null);
        // The refresh item shows a progress action view only between page start and page finish.
        assertNotNull(MenuItemCompat.getActionView(screen.refreshItem));
        client().onPageFinished(screen.webView, page);
        assertNull(MenuItemCompat.getActionView(screen.refreshItem));

        // Loading about:blank first means the refresh can pass only by loading the last page that
        // started, not the last URL that was loaded.
        screen.webView.loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(page, web().getLastLoadedUrl());
    }

    @Test
    public void externalLinksStartTheirIntentOrToastWhenNoAppTakesThem() {
        open(null);
        // Each row is the link, the expected intent action, the expected data and the toast shown
        // when nothing takes it; the tel link loses its dash on the way.
        String[][] links = {
                {"tel:555-0100", Intent.ACTION_DIAL, "tel:5550100", "No dialer available"},
                {"sms:5550100", Intent.ACTION_VIEW, "sms:5550100", "No app found to open this link"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "No email client is set up"},
                {"geo:0,0?q=here", Intent.ACTION_VIEW, "geo:0,0?q=here", "No app found to open this map location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open this store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open this link"},
        };
        for (String[] link : links) {
            assertTrue(client().shouldOverrideUrlLoading(screen.webView, link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        // From here on, starting an activity that nothing resolves throws, so the same links must
        // end in their toasts instead.
        shadowOf(screen.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client().shouldOverrideUrlLoading(screen.webView, link[0]));
            assertEquals(link[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mivorioLinkOpensTheScreenItNamesOrToasts() {
        open(null);
        assertTrue(client().shouldOverrideUrlLoading(screen.webView, "mivorio://Website746628/index.html"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Website746628.class.getName(), started.getComponent().getClassName());
        open(started);
        assertEquals(PAGE, web().getLastLoadedUrl());

        assertTrue(client().shouldOverrideUrlLoading(screen.webView, "mivorio://NoSuchScreen"));
        // An unknown screen name starts nothing and shows a toast naming the link.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Failed to open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageLoadShowsNoConnectionDialogWhoseRetryReloads() {
        open(null);
        String page = "http://127.0.0.1:1/";
        client().onPageStarted(screen.webView, page, null);
        // A failed image of the page is no failed page.
        client().onReceivedError(screen.webView, WebViewClient.ERROR_CONNECT, "refused", page + "a.png");
        assertNull(ShadowDialog.getLatestDialog());

        // Only a failure of the page itself blanks the view; history is cleared when about:blank
        // finishes, and the dialog is shown at that point.
        client().onReceivedError(screen.webView, WebViewClient.ERROR_CONNECT, "refused", page);
        assertEquals("about:blank", web().getLastLoadedUrl());
        client().onPageFinished(screen.webView, "about:blank");
        assertTrue(web().wasClearHistoryCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());

        // Retry posts its reload through the main looper, and idling the looper makes the failed
        // page the last URL loaded again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, web().getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        open(null);
        // With two history entries, the first Back goes back within the WebView and the second one
        // finishes the screen.
        web().pushEntryToHistory(PAGE);
        web().pushEntryToHistory("http://127.0.0.1/next.html");
        pressBack();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack();
        assertTrue(screen.isFinishing());

        // Once the renderer is gone, Back leaves the screen.
        open(null);
        client().onRenderProcessGone(screen.webView, null);
        pressBack();
        assertTrue(screen.isFinishing());
    }

    private void pressBack() {
        // Both the down and the up event are dispatched, as in a full key press.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
