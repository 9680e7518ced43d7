/*
 * Shows podcast settings from an XML resource and keeps list preferences' summaries set to their
 * selected entry's label. It starts following preference changes on resume and stops on pause.
 */
package com.mivorio.dev483435.app956671;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
  extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference defaultPlayModePreference;
  
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
  {
    addPreferencesFromResource(R.xml.podcast_preferences);
    // Cached so onResume can refresh this summary without looking it up again.
    this.defaultPlayModePreference = ((ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE"));
  }
  
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // Any changed key is checked, but only list preferences get their summary updated.
    Preference preference = findPreference(key);
    if ((preference instanceof ListPreference))
    {
      ListPreference listPreference = (ListPreference)preference;
      listPreference.setSummary(listPreference.getEntry());
    }
  }
  
  public void onResume()
  {
    super.onResume();
    // Changes made while paused are not heard, so the summary is refreshed on each resume.
    this.defaultPlayModePreference.setSummary(this.defaultPlayModePreference.getEntry().toString());
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      // Registration is paired with the unregister in onPause, so updates arrive only while the
      // screen is visible.
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }
  
  public void onPause()
  {
    super.onPause();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
}
