/*
 * Robolectric tests that launch MainActivity and check its WebView, toolbar, side menu and system
 * effects. No browser engine runs, so each test calls the WebChromeClient and WebViewClient that
 * the activity registered, taking them back from ShadowWebView. The results are then read from
 * that shadow (last loaded URL, goBack count, loadDataWithBaseURL), from view visibilities by
 * resource id, and from the shadows of the application, toast, notification and connectivity
 * services. Every test builds its own activity through launch or buildActivity.
 */
package com.jalretor.ynetart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Under a Robolectric runner each test method gets a fresh environment, so toasts, notifications
 * and started activities recorded in one test are not seen by the next.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * This is the same Application the activities run in, so its shadow records every activity and
     * service they start.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * A null link adds no extra, which is how a launcher start looks; an empty string still adds
     * the extra, and the fallback test relies on that difference. setup() runs create, start,
     * resume and makes the window visible before anything is asserted.
     */
    private MainActivity launch(String link) {
        Intent intent = new Intent(mApp, MainActivity.class);
        if (link != null) intent.putExtra("NOTIFICATION_LINK_URL", link);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(MainActivity a) {
        // mWebView is read directly; its shadow records load calls and the clients the activity
        // set, instead of rendering anything.
        return shadowOf(a.mWebView);
    }

    private static WebChromeClient chrome(MainActivity a) {
        // This returns the app's own chrome client, so calling its callbacks runs the activity's
        // real handling.
        return web(a).getWebChromeClient();
    }

    private static int visibility(MainActivity a, int id) {
        // This throws a NullPointerException if the id is not in the activity's current layout.
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void launchSetsUpTheWebViewAndHidesTheSplashAtSixtyPercent() {
        MainActivity a = launch(null);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("https://www.example.com/", web(a).getLastLoadedUrl());
        RoboWebSettings s = (RoboWebSettings) a.mWebView.getSettings();
        assertTrue(s.getBuiltInZoomControls());
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        // The app appends its marker to the user agent, so only the ending is checked; the rest
        // depends on the Robolectric WebView.
        assertTrue(s.getUserAgentString().endsWith(" MOBAPP)"));
        assertEquals(a.getCacheDir().getAbsolutePath(), s.getAppCachePath());
        assertTrue(CookieManager.getInstance().getCookie("https://www.example.com").contains("mobapp=1"));
        assertEquals(View.VISIBLE, visibility(a, R.id.buttons_holder));

        // During the first load, the splash stays up at 30% and is gone by 60%, and the progress
        // bar stays hidden throughout.
        chrome(a).onProgressChanged(a.mWebView, 30);
        assertEquals(View.VISIBLE, visibility(a, R.id.imageSplash));
        assertEquals(View.GONE, visibility(a, R.id.progressbar));
        chrome(a).onProgressChanged(a.mWebView, 60);
        assertEquals(View.GONE, visibility(a, R.id.imageSplash));
    }

    @Test
    public void notificationLinkOnLocalDomainLoadsWithToast() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first, so the size of 0 below shows that opening a link from a
        // notification clears the notifications.
        nm.notify(0, new Notification());
        MainActivity a = launch("https://www.example.com/story?id=1");
        assertEquals(0, shadowOf(nm).size());
        assertEquals("https://www.example.com/story?id=1", web(a).getLastLoadedUrl());
        assertEquals(a.getString(R.string.push_reload_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationLinkEmptyElsewhereOrNotWebFallsBackToStartUrl() {
        for (String link : new String[] {"", "https://other.example/story", "ftp://www.example.com/file"}) {
            // The link itself is the failure message, so a failure names which case did not fall
            // back: an empty link, another host, or a non-web scheme on the app's own host.
            assertEquals(link, "https://www.example.com/", web(launch(link)).getLastLoadedUrl());
        }
        // Toasts pile up across the three launches, so null shows that none of them raised the
        // reload toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuButtonSwitchesBetweenPageAndSideMenu() {
        MainActivity a = launch(null);
        // The menu button toggles between the two panes: the first click sets the page to GONE and
        // the second brings it back.
        a.findViewById(R.id.action_menu).performClick();
        assertEquals(View.GONE, visibility(a, R.id.main_content));
        assertEquals(View.VISIBLE, visibility(a, R.id.main_content_menu));
        a.findViewById(R.id.action_menu).performClick();
        assertEquals(View.VISIBLE, visibility(a, R.id.main_content));
        assertEquals(View.GONE, visibility(a, R.id.main_content_menu));
    }

    @Test
    public void toolbarActionsShowThePageAndLoadTheirLinks() {
        MainActivity a = launch(null);
        int[] ids = {R.id.action_1, R.id.action_2, R.id.action_3};
        String[] links = {"https://www.example.com/", "https://www.example.com/news", "https://www.example.com/gallery"};
        // Each round opens the menu first. The asserts also check that an action hides the menu as
        // INVISIBLE, whereas the menu button uses GONE.
        for (int n = 0; n < ids.length; n++) {
            a.findViewById(R.id.action_menu).performClick();
            a.findViewById(ids[n]).performClick();
            assertEquals(View.VISIBLE, visibility(a, R.id.main_content));
            assertEquals(View.INVISIBLE, visibility(a, R.id.main_content_menu));
            assertEquals(links[n], web(a).getLastLoadedUrl());
        }
    }

    @Test
    public void sideMenuItemLoadsItsLocation() {
        MainActivity a = launch(null);
        a.findViewById(R.id.action_menu).performClick();
        ListView list = (ListView) a.findViewById(R.id.main_content_menu_listview);
        assertEquals("Exhibitions", list.getAdapter().getItem(1));
        // This passes position 1 and id 1 with no row view, which picks the "Exhibitions" row
        // checked above.
        list.performItemClick(null, 1, 1);
        assertEquals("https://www.example.com/exhibitions", web(a).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(a, R.id.main_content));
    }

    @Test
    public void backKeyGoesBackThenFinishes() {
        MainActivity a = launch(null);
        web(a).setCanGoBack(true);
        // When the page can go back, back is consumed, goBack runs once and the activity stays
        // open.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());

        web(a).setCanGoBack(false);
        // A full down/up press goes through dispatchKeyEvent. The goBack count stays at 1, so this
        // press finished the activity instead of navigating.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web(a).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void fullScreenVideoCoversThePageUntilHiddenOrBack() {
        MainActivity a = launch(null);
        List<View> hidden = new ArrayList<>();
        View video = new View(a);
        // Each hide callback records its view, so the list shows which custom views were dismissed
        // and in what order.
        chrome(a).onShowCustomView(video, () -> hidden.add(video));
        assertTrue(a.mWebView.inCustomView());
        assertEquals(View.GONE, a.mWebView.getVisibility());
        assertEquals(View.GONE, visibility(a, R.id.buttons_holder));
        assertEquals(View.VISIBLE, visibility(a, R.id.fullscreen_custom_content));
        assertSame(video, ((FrameLayout) a.findViewById(R.id.fullscreen_custom_content)).getChildAt(0));

        View second = new View(a);
        // A second custom view while one is showing is dismissed at once, and the first video
        // stays in the fullscreen container.
        chrome(a).onShowCustomView(second, () -> hidden.add(second));
        assertEquals(List.of(second), hidden);

        // Hiding the view runs the first video's callback and restores the page and toolbar.
        chrome(a).onHideCustomView();
        assertEquals(List.of(second, video), hidden);
        assertEquals(View.VISIBLE, a.mWebView.getVisibility());
        assertEquals(View.VISIBLE, visibility(a, R.id.buttons_holder));
        assertEquals(View.GONE, visibility(a, R.id.fullscreen_custom_content));

        chrome(a).onShowCustomView(video, () -> hidden.add(video));
        // Back while in a custom view is handled by the WebView subclass itself: it leaves
        // fullscreen without calling goBack.
        assertTrue(a.mWebView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.mWebView.inCustomView());
        assertEquals(0, web(a).getGoBackInvocations());

        // The default video poster is a 32-pixel-wide bitmap, and a loading view is always
        // supplied.
        assertEquals(32, chrome(a).getDefaultVideoPoster().getWidth());
        assertNotNull(chrome(a).getVideoLoadingProgressView());
    }

    @Test
    public void linksOnLocalDomainsStayOthersOpenOutsideWhenAViewerExists() {
        MainActivity a = launch(null);
        WebViewClient client = web(a).getWebViewClient();
        // The bare domain counts as local, so the WebView keeps the link and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(a.mWebView, "https://example.com/page"));
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // With checkActivities on, Robolectric treats an intent that no activity resolves as
        // unstartable, so the app has to keep the outside link in the WebView.
        shadowOf(mApp).checkActivities(true);
        String outside = "https://other.example/page";
        assertFalse(client.shouldOverrideUrlLoading(a.mWebView, outside));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(outside));
        // Once a viewer resolves the ACTION_VIEW intent, the app hands the link out and returns
        // true.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, outside));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(outside, started.getDataString());
    }

    @Test
    public void popUpWindowOpensItsLinkOutsideAndGoesAway() {
        MainActivity a = launch(null);
        FrameLayout content = (FrameLayout) a.findViewById(R.id.main_content);
        // onCreateWindow expects the message's obj to be a WebViewTransport; the test reads the
        // child WebView back from it.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = a.mWebView.new WebViewTransport();
        msg.obj = transport;
        // The arguments are isDialog false and isUserGesture true; the child WebView is appended
        // as the last child of main_content.
        assertTrue(chrome(a).onCreateWindow(a.mWebView, false, true, msg));
        WebView child = transport.getWebView();
        assertSame(child, content.getChildAt(content.getChildCount() - 1));

        // The child's client hands any URL out as a started activity. It then removes the child,
        // so main_content is back to one child.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "https://ads.example/"));
        assertEquals("https://ads.example/", shadowOf(mApp).getNextStartedActivity().getDataString());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void offlinePageReloadsTheLocalUrlOrStartUrlAndTimeoutGoesBack() {
        MainActivity a = launch(null);
        WebViewClient client = web(a).getWebViewClient();
        // The progress bar is forced visible so the next assert can show that an error hides it.
        a.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        // -2, -6 and -10 are WebViewClient's host-lookup, connect and unsupported-scheme error
        // codes.
        client.onReceivedError(a.mWebView, -2, "host lookup", "https://www.example.com/p?a=1&b='x'");
        ShadowWebView.LoadDataWithBaseURL page = web(a).getLastLoadDataWithBaseURL();
        // The offline page is loaded with the res/drawable base, so it can refer to bundled
        // drawables by relative name.
        assertEquals("file:///android_res/drawable/", page.baseUrl);
        assertTrue(page.data.contains(a.getString(R.string.no_connection_message)));
        // In the reload script the failing local URL is escaped: & becomes &amp; and the quotes
        // around x become %27.
        assertTrue(page.data.contains("location.href=\"https://www.example.com/p?a=1&amp;b=%27x%27\""));
        assertEquals(View.GONE, visibility(a, R.id.progressbar));

        client.onReceivedError(a.mWebView, -6, "connect", "https://other.example/");
        // A failing URL on another host is not reloaded; the offline page reloads the start URL
        // instead.
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("location.href=\"https://www.example.com/\""));

        web(a).setCanGoBack(true);
        // An unsupported scheme with history calls goBack instead of showing the offline page.
        client.onReceivedError(a.mWebView, -10, "unsupported scheme", "market://details");
        assertEquals(1, web(a).getGoBackInvocations());
    }

    @Test
    public void progressBarShowsOnLaterLoadsAndTitleFollowsPage() {
        MainActivity a = launch(null);
        // Reaching 100 ends the first load; after that, low progress shows the bar, 60 hides it,
        // and onPageFinished also hides it.
        chrome(a).onProgressChanged(a.mWebView, 100);
        chrome(a).onProgressChanged(a.mWebView, 20);
        assertEquals(View.VISIBLE, visibility(a, R.id.progressbar));
        chrome(a).onProgressChanged(a.mWebView, 60);
        assertEquals(View.GONE, visibility(a, R.id.progressbar));
        chrome(a).onProgressChanged(a.mWebView, 20);
        web(a).getWebViewClient().onPageFinished(a.mWebView, "https://www.example.com/");
        assertEquals(View.GONE, visibility(a, R.id.progressbar));

        chrome(a).onReceivedTitle(a.mWebView, "Art of today");
        assertEquals("Art of today", a.getTitle());
    }

    @Test
    public void geolocationIsGrantedToTheOrigin() {
        MainActivity a = launch(null);
        List<Object> granted = new ArrayList<>();
        chrome(a).onGeolocationPermissionsShowPrompt("https://www.example.com",
                (origin, allow, retain) -> granted.add(origin + " " + allow + " " + retain));
        assertEquals(List.of("https://www.example.com true false"), granted);
    }

    @Test
    public void networkIsAvailableOnlyWhenConnected() {
        MainActivity a = launch(null);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is connected. A DISCONNECTED network and no network
        // at all both count as unavailable.
        assertTrue(a.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(a.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(a.isNetworkAvailable());
    }
}
