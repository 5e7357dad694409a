/*
 * Starts the app the way the launcher does and checks the deals screen against a test server that
 * holds one seeded seller and one news item. The test resolves the package's launch intent, builds
 * whatever activity it names, runs the services it started, and polls until the server's news text
 * is shown. It then checks the tab count and the seller title, and prints the visible texts.
 * Native graphics mode lets the decor view render real pixels into target/start-screen.png.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher opens the deals screen against the server stand-in. Prints the texts on
 * the screen and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsTheDealsScreenWithItsTabsAndTheServersNews() throws Exception {
        // A seller near the device position with one news item tagged "bread", which the screen
        // must list.
        Seed seller = new Seed(server.url()).user("bakery@example.com", "secret1", "Anna")
                .seller("Anna's bakery", 50.4501, 30.5234, "bread", "cakes");
        seller.feed("Fresh croissants, 20% off today", "bread");

        deviceAt(50.45, 30.52);
        // Resolving the launch intent from the package manager checks the manifest's launcher
        // entry rather than assuming the activity.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(NewsActivity.class.getName(), launch.getComponent().getClassName());
        // The class named by the launch intent is loaded by name, so the unchecked cast is needed
        // to build it.
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        final Activity activity = controller.get();
        // Runs the services the launch started so the news request is made.
        runStartedServices();

        waitFor("the server's news on the screen", new Condition() {
            @Override
            public boolean met() {
                return shownTexts(activity).contains("Fresh croissants, 20% off today");
            }
        });

        TabLayout tabs = activity.findViewById(R.id.news_tabs);
        // Exactly two tabs are expected on the deals screen.
        assertEquals(2, tabs.getTabCount());
        List<String> texts = shownTexts(activity);
        assertTrue(texts.contains("Anna's bakery"));
        System.out.println("Screen texts: " + texts);
        screenshot(activity, new File("target/start-screen.png"));
    }

    /**
     * The bitmap takes the decor view's laid-out size, so it must run after setup.
     * FileOutputStream needs the target directory to exist. PNG is lossless, so the quality of 100
     * does not change the output.
     */
    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
