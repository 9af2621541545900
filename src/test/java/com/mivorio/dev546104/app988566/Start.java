/*
 * Opens HomeActivity under Robolectric and, when the screen system property is set, follows the
 * launcher list to the screen whose class name ends with that value or whose title equals it. The
 * row click only records an intent, so that intent is turned into a real activity that is built
 * and set up. The main looper is then idled so that pending posts run, the visible texts of the
 * window are printed depth-first, and the decor view is drawn into a PNG under target.
 */
package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): opens the launcher, or with -Dscreen=NAME the screen
 * of that class or title picked from the launcher's list, prints the texts it shows and saves a
 * screenshot under target/. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(HomeActivity.class);
        // The empty default keeps the launcher as the screen to show.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            String[] titles = activity.getResources().getStringArray(R.array.home_screen_titles);
            String[] classes = activity.getResources().getStringArray(R.array.home_screen_classes);
            int position = 0;
            // The two arrays are parallel, so one index gives both the title and the class;
            // matching "." plus the name keeps "Foo" from matching a class named "BarFoo".
            while (!classes[position].endsWith("." + screen) && !titles[position].equals(screen)) {
                if (++position == classes.length) {
                    throw new IllegalArgumentException(screen + " is not listed: " + Arrays.toString(titles));
                }
            }
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            // Robolectric records the started intent instead of launching it, so the next line
            // fetches it.
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = shadowOf(activity).getNextStartedActivity();
            AppServices services = new AppServices();
            // Building with the launcher's intent hands its extras to the screen.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            services.run(true);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view; native graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            System.out.println("  page: " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
