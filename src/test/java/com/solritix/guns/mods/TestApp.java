package com.solritix.guns.mods;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.solritix.guns.mods.items.MapItem;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

// Test helpers: running the main looper and the clock while the app talks to the content stand-in, and items of that stand-in.
public class TestApp {

    /**
     * Polls up to 1000 times. Each round moves the main looper's clock on by 20 ms and then sleeps
     * 20 ms of real time, so other threads can finish their work. That gives roughly 20 s of
     * looper time before "timed out".
     */
    public static <T> T runUntil(Callable<T> found) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T result = found.call();
            // Both null and Boolean.FALSE mean "not yet". Any other value ends the wait and is
            // returned.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public static Intent startedActivity(final Activity activity) throws Exception {
        return runUntil(new Callable<Intent>() {
            @Override
            public Intent call() {
                // Stays null until the activity starts another one. Each started intent is handed
                // out once.
                return shadowOf(activity).getNextStartedActivity();
            }
        });
    }

    public static MapItem item(String id, String title, String... downloads) {
        // Every item has the single picture "1.png" and the description "<title> text". With no
        // downloads passed, it has an empty download array.
        return new MapItem(new ArrayList<>(Arrays.asList("1.png")), title, title + " text", downloads, id);
    }

    // The lists as the splash saves them: maps in "mapDetails", mods (the Mods tab) in "mapDetails2"
    public static void saveLists(ArrayList<MapItem> maps, ArrayList<MapItem> mods) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mapDetails", Context.MODE_PRIVATE).edit()
                .putString("mapDetails", new Gson().toJson(maps)).putString("mapDetails2", new Gson().toJson(mods)).apply();
    }
}
