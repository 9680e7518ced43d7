/*
 * Checks the navigation frame shared by the screens: the toolbar title of each top-level screen
 * and the three-entry drawer that starts the others, and, for a detail screen, that it has no
 * drawer and that Up starts its list screen and finishes itself. Binders for AudioService and
 * AudioCacheService are registered before any screen is built.
 */
package com.mivorio.dev483435.app956671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    private static String title(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void topLevelScreensShowTheirTitleAndADrawerThatOpensTheOthers() {
        Host.bindable(AudioService.class, AudioCacheService.class);
        Activity home = Robolectric.buildActivity(Facebook68157.class).setup().get();
        assertEquals("Home", title(home));
        assertEquals("Photos", title(Robolectric.buildActivity(Rss96205.class).setup().get()));
        assertEquals("Podcast", title(Robolectric.buildActivity(Podcast36750.class).setup().get()));

        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        // Three entries, with Podcast at position 2 and the home screen's own entry at position 0.
        assertEquals(3, drawer.getCount());
        assertEquals("Podcast", drawer.getItemAtPosition(2));
        shadowOf(drawer).performItemClick(2);
        assertEquals(Podcast36750.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The screen's own entry only closes the drawer.
        shadowOf(drawer).performItemClick(0);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aDetailScreenHasNoDrawerAndUpReturnsToItsListScreen() {
        Host.bindable(AudioService.class, AudioCacheService.class);
        Podcast36750_Episode episode = Robolectric.buildActivity(Podcast36750_Episode.class).setup().get();
        assertNull(episode.findViewById(R.id.drawer_list));
        // A RoboMenuItem with android.R.id.home stands for the toolbar's Up button; true means the
        // screen handled it.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast36750.class.getName(), up.getComponent().getClassName());
        // Up both starts Podcast36750 and finishes the episode screen.
        assertTrue(episode.isFinishing());
    }
}
