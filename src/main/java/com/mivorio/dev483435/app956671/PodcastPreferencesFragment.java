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
  
  public void onCreatePreferences(Bundle paramBundle, String paramString)
  {
    addPreferencesFromResource(2131820547);
    // The resource must contain a ListPreference with this key, or onResume fails on a null
    // reference.
    this.defaultPlayModePreference = ((ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE"));
  }
  
  /**
   * Keeps each list preference's summary showing its selected entry. Other preference types are
   * skipped.
   */
  public void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString)
  {
    Preference localPreference = findPreference(paramString);
    if ((localPreference instanceof ListPreference))
    {
      ListPreference localListPreference = (ListPreference)localPreference;
      localListPreference.setSummary(localListPreference.getEntry());
    }
  }
  
  public void onResume()
  {
    super.onResume();
    // getEntry returns null when the stored value matches no entry, and toString then throws.
    this.defaultPlayModePreference.setSummary(this.defaultPlayModePreference.getEntry().toString());
    // Registered only while resumed and removed in onPause, so summaries update only while the
    // screen is visible.
    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (localSharedPreferences != null) {
      localSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }
  
  public void onPause()
  {
    super.onPause();
    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (localSharedPreferences != null) {
      localSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
}
