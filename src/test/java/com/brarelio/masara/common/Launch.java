package com.brarelio.masara.common;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.brarelio.masara.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import site.ShopSite;

/** Starts the app as Android would, with the site stand-in: `mvn -q test -Dtest=Launch`.
 *  Not a test; it prints the page and tabs and writes target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void run() throws Exception {
        ShopSite.start();
        Shell s = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(s.web).getWebViewClient().onPageFinished(s.web, shadowOf(s.web).getLastLoadedUrl()); // as the web view does
        System.out.println("Page: " + shadowOf(s.web).getLastLoadedUrl());
        for (Shell.Tab t : s.tabs) System.out.println("Tab: " + t.label + " -> " + t.url);

        View v = s.getWindow().getDecorView();
        DisplayMetrics m = s.getResources().getDisplayMetrics();
        v.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, m.widthPixels, m.heightPixels);
        Bitmap b = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
