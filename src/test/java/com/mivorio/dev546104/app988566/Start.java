package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): opens the launcher, or with -Dscreen=NAME the screen
 * of that class or title picked from the launcher's list, prints the texts it shows and saves a
 * screenshot under target/. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The system's part for the app's services, which Robolectric neither binds nor starts: the
     * cache and audio services are made and handed to whoever binds them, and run() hands each
     * intent that the app starts to its service. The screens' tests use it too.
     */
    static class Services {
        private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
        private final Intent cacheBind = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);

        Services() {
            bind(cacheBind);
            bind(new Intent("com.mivorio.dev546104.app988566.audio.action.START", null,
                    RuntimeEnvironment.getApplication(), AudioService.class));
        }

        private void bind(Intent intent) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), get(type(intent)).onBind(intent));
        }

        private static Class<? extends Service> type(Intent intent) {
            return ReflectionHelpers.loadClass(Start.class.getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class);
        }

        /** The running service of that type, made if there is none. */
        <T extends Service> T get(Class<T> type) {
            if (!running.containsKey(type))
                running.put(type, Robolectric.buildService(type).create());
            return type.cast(running.get(type).get());
        }

        /**
         * Runs the started intents until none is left; with waitForWork, an IntentService's work
         * is done before the next one. An IntentService that stops itself is destroyed, as the
         * system does, and so drops the intents it still queues.
         */
        void run(boolean waitForWork) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.filterEquals(cacheBind))
                    continue; // Robolectric lists a bind among the started services
                Service service = get(type(intent));
                running.get(service.getClass()).withIntent(intent).startCommand(0, 1);
                if (service instanceof IntentService) {
                    if (waitForWork)
                        shadowOf(looperOf(service)).idle();
                    if (shadowOf(service).isStoppedBySelf())
                        running.remove(service.getClass()).destroy();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Destroys the running services, as the system does when the app ends. */
        void destroy() {
            for (ServiceController<? extends Service> controller : running.values())
                controller.destroy();
        }

        static Looper looperOf(Service service) {
            return ReflectionHelpers.getField(service, "mServiceLooper");
        }
    }

    @Test
    public void start() throws Exception {
        Services services = new Services();
        Activity activity = Robolectric.setupActivity(HomeActivity.class);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            String[] titles = activity.getResources().getStringArray(R.array.home_screen_titles);
            String[] classes = activity.getResources().getStringArray(R.array.home_screen_classes);
            int position = 0;
            while (!classes[position].endsWith("." + screen) && !titles[position].equals(screen)) {
                if (++position == classes.length) {
                    throw new IllegalArgumentException(screen + " is not listed: " + Arrays.toString(titles));
                }
            }
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            services.run(true);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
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
