/*
 * Settings screen for the podcast that hosts PodcastPreferencesFragment, plus a static reader for
 * the default play mode that other code can call with any context.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;

import unnamed.PlayMode;

/**
 * The podcast's settings screen: PodcastPreferencesFragment in the default layout's content frame.
 */
public class PodcastPreferences extends MivorioActivity {
    private static final MivorioActivity.ParentNavigationHelper parentHelper = new MivorioActivity.ParentNavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.material_parents);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Settings";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.podcast_settings);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.podcast_settings);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would create a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new PodcastPreferencesFragment())
                    .commit();
        }
    }

    /**
     * The DEFAULT_PLAY_MODE setting; STREAM until it is changed, as in podcast_preferences.xml.
     */
    public static PlayMode getPlayMode(Context context) {
        // The stored value is an enum constant's name; when nothing is stored, STREAM's name is
        // used.
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayMode constant.
        return PlayMode.valueOf(mode);
    }
}
