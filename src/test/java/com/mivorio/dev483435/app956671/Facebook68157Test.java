/*
 * Robolectric tests drive the Facebook68157 web screen through its WebView's shadow, calling the
 * screen's WebViewClient directly in place of real page loads. Site.start() is called before each
 * test so that the home page URL can be fetched. linksOfLoadedPage fetches the page the screen
 * last loaded and extracts its href targets, and link picks the first with a given prefix. show
 * replays the client callbacks and history entry a WebView would produce, and nextStarted reads
 * the activities the screen launched. The tests cover reload, external schemes and their toasts,
 * component links, history and Back, the error dialog, downloads, asset pages and UriConverter.
 */
package com.mivorio.dev483435.app956671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.UriConverter;

@RunWith(RobolectricTestRunner.class)
public class Facebook68157Test {

    /**
     * Home URL the screen loads when no page extra is given.
     */
    private static final String HOME = "http://localhost:8765/index.html";
    /**
     * Extra naming an asset page path for the screen to open in place of the home page.
     */
    private static final String PAGE = "com.mivorio.dev483435.app956671.NAVIGATION_PAGE";

    private Application app;
    private Facebook68157 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        Site.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets up the screen and keeps its WebView, shadow and client for the tests; calling it again
     * replaces all of them.
     */
    private void start(Intent intent) {
        ActivityController<Facebook68157> controller = Robolectric.buildActivity(Facebook68157.class, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    private void start() {
        start(new Intent(app, Facebook68157.class));
    }

    /** What the WebView does when it shows a page: the client hears of it, the page joins the history. */
    private void show(String url) {
        // The order mirrors a real load: the page starts, joins the history and finishes, then the
        // main looper runs any posted work.
        client.onPageStarted(webView, url, null);
        shadowWebView.pushEntryToHistory(url);
        client.onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    /** The absolute links of the page the screen loaded, as served by the stand-in site. */
    private List<String> linksOfLoadedPage() throws Exception {
        String url = shadowWebView.getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the scanner return the whole stream as a single token.
            html = scanner.useDelimiter("\\A").next();
        }
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            // Relative hrefs are resolved against the page URL, so prefixes such as a scheme or
            // the home URL can match them.
            links.add(URI.create(url).resolve(m.group(1)).toString());
        }
        return links;
    }

    private String link(List<String> links, String prefix) {
        for (String link : links) {
            if (link.startsWith(prefix)) {
                return link;
            }
        }
        // Fails the test and lists the links found when none has the prefix.
        throw new AssertionError("The home page has no " + prefix + " link: " + links);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loadsTheHomePageAndReloadLoadsTheCurrentPageAgain() throws Exception {
        start();
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertTrue(linksOfLoadedPage().size() > 5);
        show(HOME);
        // Picks a home link that carries a query, as a second page; it is shown before the reload
        // is checked.
        String second = link(linksOfLoadedPage(), HOME + "?");
        show(second);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_reload, 0));
        assertEquals(second, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void linksThatLeaveThePageStartTheirApps() throws Exception {
        start();
        show(HOME);
        List<String> links = linksOfLoadedPage();
        String[][] cases = {
            {"tel:", Intent.ACTION_DIAL}, {"sms:", Intent.ACTION_SENDTO}, {"mailto:", Intent.ACTION_VIEW},
            {"geo:", Intent.ACTION_VIEW}, {"market:", Intent.ACTION_VIEW}, {"vnd.youtube:", Intent.ACTION_VIEW},
        };
        for (String[] c : cases) {
            String url = link(links, c[0]);
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent started = nextStarted();
            assertEquals(url, c[1], started.getAction());
            // An SMS intent's data is not the raw link, so only its action is checked here; the
            // smsto case below checks how the link is split.
            if (!c[0].equals("sms:")) {
                assertEquals(Uri.parse(url), started.getData());
            }
        }
        // The SMS intent carries the number as its data and the body as the message text.
        assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:+15550123?body=Hi%20there"));
        Intent sms = nextStarted();
        assertEquals(Uri.parse("smsto:+15550123"), sms.getData());
        assertEquals("Hi there", sms.getStringExtra("sms_body"));
        // A tel:// link still dials the number.
        client.shouldOverrideUrlLoading(webView, "tel://5550100");
        assertEquals(Uri.parse("tel:5550100"), nextStarted().getData());
    }

    @Test
    public void eachLinkToastsWhenNothingHandlesIt() throws Exception {
        start();
        show(HOME);
        List<String> links = linksOfLoadedPage();
        // With activity checks on and nothing registered, no activity resolves, so each scheme
        // falls back to its toast and nothing is started.
        shadowOf(app).checkActivities(true);
        String[][] cases = {
            {"tel:", "No app can dial this number."}, {"sms:", "No app can send this message."},
            {"mailto:", "No app can send this email."}, {"geo:", "No app can show this map."},
            {"market:", "No app can show this store page."}, {"vnd.youtube:", "No app can open this link."},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            assertTrue(client.shouldOverrideUrlLoading(webView, link(links, c[0])));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(nextStarted());
    }

    @Test
    public void componentLinksOpenTheNamedScreenOrToastNotInstalled() throws Exception {
        start();
        show(HOME);
        assertTrue(client.shouldOverrideUrlLoading(webView, link(linksOfLoadedPage(), "mivorio:")));
        assertEquals(Rss96205.class.getName(), nextStarted().getComponent().getClassName());
        // The hierarchical form names the screen by its host.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Podcast36750"));
        assertEquals(Podcast36750.class.getName(), nextStarted().getComponent().getClassName());

        // A component name with no matching screen starts nothing and shows a toast saying it is
        // not installed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Weather"));
        assertNull(nextStarted());
        assertEquals("Weather is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinksStayInTheWebViewAndBackWalksTheHistory() throws Exception {
        start();
        show(HOME);
        String second = link(linksOfLoadedPage(), HOME + "?");
        // A false result leaves the link for the WebView to load itself, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, second));
        assertNull(nextStarted());
        show(second);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertEquals(HOME, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());

        // Once the page's renderer is gone, Back leaves the screen.
        client.onRenderProcessGone(webView, null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankPageAfterAnExternalLinkReplaysItAndOtherwiseReloadsTheLastPage() throws Exception {
        start();
        show(HOME);
        // A blank page right after an external link replays that link's intent; after a web link
        // it reloads that link instead.
        client.shouldOverrideUrlLoading(webView, "tel:5550100");
        nextStarted();
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        String second = HOME + "?page=2";
        client.shouldOverrideUrlLoading(webView, second);
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(second, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void failedMainPageShowsTheDialogWhoseRetryLoadsItAgain() {
        start();
        client.onPageStarted(webView, HOME, null);
        // A failed subresource shows nothing.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://localhost:8765/a.css");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOME);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("No Internet connection", title.getText().toString());
        // The positive button is Retry, which loads the failed main page again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAViewerOrElseTheBrowser() throws Exception {
        start();
        String file = link(linksOfLoadedPage(), "http://localhost:8765/episodes/");
        shadowWebView.getDownloadListener().onDownloadStart(file, "agent", "", "audio/mpeg", 10);
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("audio/mpeg", viewer.getType());

        // No viewer for the type, only a browser.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowWebView.getDownloadListener().onDownloadStart(file, "agent", "", "audio/mpeg", 10);
        Intent opened = nextStarted();
        assertEquals(Uri.parse(file), opened.getData());
        assertNull(opened.getType());
    }

    @Test
    public void navigationPageOpensTheAssetPageButNotOutsideItsFolder() throws Exception {
        start(new Intent(app, Facebook68157.class).putExtra(PAGE, "/index.html"));
        assertEquals("file:///android_asset/Facebook68157/index.html", shadowWebView.getLastLoadedUrl());
        activity.getAssets().open("Facebook68157/index.html").close();

        // An encoded parent-directory step in the page extra is refused, and the home page loads
        // instead.
        start(new Intent(app, Facebook68157.class).putExtra(PAGE, "/%2E%2E/secret.html"));
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void webFormsOfLinks() {
        assertEquals("https://play.google.com/store/apps/details?id=a.b",
                UriConverter.toWebUri(Uri.parse("market://details?id=a.b")).toString());
        assertEquals("https://www.youtube.com/watch?v=abc",
                UriConverter.toWebUri(Uri.parse("vnd.youtube:abc")).toString());
        // geo: has no web form, so toWebUri must throw IllegalArgumentException.
        try {
            UriConverter.toWebUri(Uri.parse("geo:1,2"));
            throw new AssertionError("geo: has no web form");
        } catch (IllegalArgumentException expected) {
        }
    }
}
