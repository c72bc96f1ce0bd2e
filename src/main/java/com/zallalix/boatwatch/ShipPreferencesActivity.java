/*
 * Shows the ship preference screen, with each list or text entry's summary set to its current
 * value. Categories are walked recursively so nested entries also get summaries. The name and call
 * sign fields also get an input filter. While resumed, the activity listens for preference
 * changes: each change refreshes the cloud service and updates the summary of the changed key.
 */
package com.zallalix.boatwatch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.EditText;

public class ShipPreferencesActivity extends PreferencesBaseActivity 
  implements SharedPreferences.OnSharedPreferenceChangeListener 
{  
  InputFilter nameFilter;
  
  /**
   * Categories are not summarised themselves; the method descends into each child, so entries at
   * any depth are reached.
   */
  private void applySummaries (Preference p) 
  {
    if (p instanceof PreferenceCategory) {
      PreferenceCategory cat = (PreferenceCategory)p;
      for (int i = 0; i < cat.getPreferenceCount(); i++) {
        Preference subPref = cat.getPreference(i);
        applySummaries(subPref);
      }
      return;
    }
    updateSummary(p);
  }
  
  private void updateSummary(Preference p) 
  {
    // A changed key that is not on this screen gives a null preference from findPreference and is
    // ignored.
    if (p == null) return;
    
    if (p instanceof ListPreference) {
      ListPreference listPref = (ListPreference)p;
      p.setSummary(listPref.getEntry()); 
    } 
    else if (p instanceof EditTextPreference) 
    {
      EditTextPreference editTextPref = (EditTextPreference)p;
      p.setSummary(editTextPref.getText());
      
      // The keys are compared without regard to case. The filter is set again on each summary
      // update, replacing any filters the field had.
      if (p.getKey().equalsIgnoreCase("shipprefs_name")
        || p.getKey().equalsIgnoreCase("shipprefs_callSign"))
      {
        EditText e = editTextPref.getEditText();
        e.setFilters (new InputFilter[] {nameFilter});
      }
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    // only characters from ' ' to '_' are allowed
    nameFilter = new InputFilter() {

      @Override
      public CharSequence filter(CharSequence source, int start, int end,
        Spanned dest, int dstart, int dend) {
        
        // Both branches keep only the characters from space through underscore, so lowercase
        // letters and most symbols are dropped: typing "Ab1" leaves "A1". A SpannableStringBuilder
        // source is edited in place from the end backwards, so deletions do not shift characters
        // not yet checked.
        if (source instanceof SpannableStringBuilder) {
          SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;  
          for (int i = end-1; i >= start; i--){ 
              char currentChar = source.charAt(i);
              if (    (currentChar < '@' || currentChar > '_') && 
                      (currentChar < ' ' || currentChar > '?'))
              { 
                sourceAsSpannableBuilder.delete(i, i+1); 
              } 
          }
          return source; 
        } else { 
          StringBuilder filteredStringBuilder = new StringBuilder(); 
          for (int i = start; i < end; i++) { 
            char currentChar = source.charAt(i); 
            if (    (currentChar >= '@' && currentChar <= '_') || 
                    (currentChar >= ' ' && currentChar <= '?'))
            { 
              filteredStringBuilder.append(currentChar); 
            } 
          }
          return filteredStringBuilder.toString(); 
        }
      }
    };
    
    addPreferencesFromResource (R.layout.ship_preferences_activity);
    for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
      Preference p = getPreferenceScreen().getPreference(i);
      applySummaries(p);
    }   
    
    AppUtils.clearActivityState(this);
  }
    
  @Override
  protected void onPause() 
  {
    // The listener is removed on pause and added again on resume, so changes are handled only
    // while the screen is in front.
    super.onPause();
    getPreferenceScreen().getSharedPreferences()
      .unregisterOnSharedPreferenceChangeListener(this);
  }
    
  @Override
  protected void onResume()  {
    super.onResume();
    getPreferenceScreen().getSharedPreferences()
      .registerOnSharedPreferenceChangeListener(this);
  }
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    String key) 
  {
      // Every change, whatever its key, refreshes the cloud service before the summary is updated.
      CloudService.refreshService(this);
      Preference pref = findPreference(key);     
      updateSummary(pref);
  }
}
