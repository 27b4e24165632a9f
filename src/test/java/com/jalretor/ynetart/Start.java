/*
 * Runs one start of the app the way a user would see it and reports the result. It prints the URL
 * that was loaded, any toast, and which of toolbar, page, side menu and splash are visible after
 * the first load is played through. It then draws the decor view into a bitmap and writes it out
 * as a PNG. NATIVE graphics mode makes Robolectric really rasterize the views, so the image has
 * pixels.
 */
package com.jalretor.ynetart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric as a launcher tap (or, with -Dlink=URL, a notification tap) does:
 * mvn -q test -Dtest=Start. The browser engine is not here: this plays its part for the first page
 * (progress, then page finished), then saves the window as target/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String link = System.getProperty("link");
        if (link != null) intent.putExtra("NOTIFICATION_LINK_URL", link);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        ShadowWebView web = shadowOf(a.mWebView);
        String url = web.getLastLoadedUrl();
        System.out.println("loaded: " + url);
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("toast: " + (toast == null ? "none" : toast));
        // Progress goes 10, 60, 100, so the splash passes the point where it hides and the first
        // load completes.
        for (int progress : new int[] {10, 60, 100}) web.getWebChromeClient().onProgressChanged(a.mWebView, progress);
        web.getWebViewClient().onPageFinished(a.mWebView, url);
        // Running posted main-thread work first means the visibilities printed below are settled.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("toolbar: " + shown(a, R.id.buttons_holder) + ", page: " + shown(a, R.id.main_content)
                + ", side menu: " + shown(a, R.id.main_content_menu) + ", splash: " + shown(a, R.id.imageSplash));
        View window = a.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out by setup().
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static String shown(MainActivity a, int id) {
        // INVISIBLE and GONE are both reported as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
