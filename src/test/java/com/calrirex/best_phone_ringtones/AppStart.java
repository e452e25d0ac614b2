package com.calrirex.best_phone_ringtones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs the launcher activity with its real services in Robolectric, as Android
 * would, and prints what its screen shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.service(AudioCacheService.class);
        final Audioplayer_1583554278_0d63a16979 screen = Robolectric.buildActivity(Audioplayer_1583554278_0d63a16979.class).setup().get();
        host.pumpUntil(() -> !AndroidHost.rows(screen).isEmpty());
        System.out.println(screen.getTitle());
        for (String row : AndroidHost.rows(screen)) {
            System.out.println("  " + row);
        }
        host.close();
    }
}
