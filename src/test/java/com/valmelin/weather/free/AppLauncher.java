package com.valmelin.weather.free;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelin.weather.free.activities.SettingActivity;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.fragments.HomeWeatherFragment;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (README), kept out of the normal test run:
 *
 *     mvn -B -ntp test -Dtest=AppLauncher
 *
 * Starts the stand-in API server, opens the app from its launcher (SettingActivity) under
 * Robolectric with the first-run choices as offered (one city saved besides the current location),
 * runs the splash out, prints the toolbar title, the page's temperature and summary and the
 * drawer's entries, swipes once and prints the page again. On x86_64 it also writes
 * target/main-screen.png (Robolectric's native graphics exists there only).
 */
@RunWith(AppLauncher.Runner.class)
public class AppLauncher {

    /** Turns on native graphics before Robolectric reads its settings, on x86_64 only. */
    public static class Runner extends RobolectricTestRunner {
        static {
            if (isX86_64()) System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    static boolean isX86_64() {
        String arch = System.getProperty("os.arch");
        return "amd64".equals(arch) || "x86_64".equals(arch);
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Address paris = new Address();
            paris.setFormatted_address("Paris, France");
            paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
            Preference.saveAddress(context, paris);

            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.btn_done).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            System.out.println("Drawer: " + texts(activity.findViewById(R.id.navigation_drawer), new ArrayList<>()));
            printPage(activity);
            ViewPager pager = activity.findViewById(R.id.pager);
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            printPage(activity);
            if (isX86_64()) {
                View screen = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                File png = new File(System.getProperty("basedir", "."), "target/main-screen.png");
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen: " + png.getAbsolutePath());
            }
        } finally {
            server.stop();
        }
    }

    /** Waits for the shown page's weather, then prints the title and the page. */
    private static void printPage(MainActivity activity) {
        View[] page = new View[1];
        StubServer.idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof HomeWeatherFragment && f.getUserVisibleHint() && f.getView() != null
                        && f.getView().findViewById(R.id.ll_weather_home).getVisibility() == View.VISIBLE) page[0] = f.getView();
            }
            return page[0] != null;
        });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + text(activity.findViewById(R.id.tvTitle)));
        System.out.println("  " + text(page[0].findViewById(R.id.tv_temperature_home)) + "  "
                + text(page[0].findViewById(R.id.tv_summary_home)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() != View.GONE && ((TextView) view).length() > 0) {
            out.add(text(view));
        } else if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
