/*
 * Runs the app as the launcher would and reports on its first screen. It calls TestSupport.prepare
 * itself, builds and sets up MainActivity, and waits for the token fetch to settle. It then reads
 * the title bar fragment, the tab widget, the grid of the page registered as A, and
 * TokenFetcher.tokenState. Last, it draws the window's decor view into a bitmap. The native
 * graphics mode is what makes that drawing produce real pixels. Since it only prints and writes a
 * file, nothing here asserts the results.
 */
package com.ralrira.android.dtyb;

import android.app.LocalActivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.TokenFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): the stand-in server, then MainActivity as the launcher opens it. Prints
 * what the first screen shows and writes target/main-screen.png. Not one of the plain tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        TestSupport.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits only while tokenState is "2"; any other value lets the report continue, and the
        // report below reads "1" as received.
        TestSupport.waitUntil(() -> !"2".equals(TokenFetcher.tokenState));

        BarActivity_kz bar = (BarActivity_kz) main.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        System.out.println("Title bar: " + ((TextView) bar.getView().findViewById(R.id.ItemTitle)).getText());
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            TextView name = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
            System.out.println("Tab " + (i + 1) + ": " + name.getText() + (i == tabHost.getCurrentTab() ? " (shown)" : ""));
        }
        LocalActivityManager pages = ReflectionHelpers.getField(main, "localActivityManager");
        // Rows of the grid adapter are maps whose ItemText entry is the label shown.
        GridView grid = (GridView) pages.getActivity("A").findViewById(R.id.gridView1);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            items.append(i == 0 ? "" : ", ").append(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText"));
        }
        System.out.println("Grid: " + items);
        System.out.println("Guest token: " + ("1".equals(TokenFetcher.tokenState) ? "received" : "not received"));

        View decor = main.getWindow().getDecorView();
        // The decor view was laid out during setup, so its width and height are the window's own.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
    }
}
