/*
 * Shows the preference screen from R.xml.preferences, keeps the list summaries showing the chosen
 * entry, and unlocks pro options once the extra bundle is bought. Clicking the buy preference
 * calls startPurchase on the host activity, which must implement BuyProListener.
 * refreshPreferences reads IS_EXTRA_BUNDLE from the "PREFS_KIDS_ALPHABET" file. When it is true,
 * it swaps the play behaviour list to the pro entries, shows the card and slideshow categories and
 * removes the buy entry. It runs at creation and on resume, and the activity can call it after
 * billing results.
 */
package galnolix.games.kids.alphabet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class SettingsFragment extends PreferenceFragmentCompat
implements Preference.OnPreferenceClickListener
{

    /**
     * One shared listener for all bound preferences. It always returns true, so every change is
     * accepted and saved.
     */
    private static final Preference.OnPreferenceChangeListener summaryChangeListener =
        (preference, newValue) -> updateSummary(preference, newValue);

    private Preference buyProPref;
    private PreferenceCategory cardCategory;
    private PreferenceCategory slideshowCategory;
    private ListPreference playBehaviourPref;

    interface BuyProListener {
        void startPurchase();
    }

    private BuyProListener buyProListener;

    /**
     * Attaches the listener, then calls it once with the stored string (empty when unset) so the
     * summary shows before any change is made.
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryChangeListener);
        summaryChangeListener.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * For a ListPreference, the stored value is mapped to its entry title by index. For example,
     * values [a, b] with entries [A, B] and value "b" give index 1 and summary "B"; an unknown
     * value gives -1 and clears the summary. Other preference types keep their summary.
     */
    private static boolean updateSummary(Preference preference, Object value) {
        String sValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // the position of the selected item.
            int index = listPreference.findIndexOfValue(sValue);
            CharSequence[] names = listPreference.getEntries();
            preference.setSummary(index >= 0 ? names[index] : null);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String key) {

        addPreferencesFromResource(R.xml.preferences);

        buyProPref = findPreference(getString(R.string.pref_buy_pro_key));
        buyProPref.setOnPreferenceClickListener(this);

        cardCategory = findPreference(getString(R.string.preferences_category_card_key));
        // Both categories start hidden; refreshPreferences shows them once the extra bundle is
        // owned.
        cardCategory.setVisible(false);

        slideshowCategory = findPreference(getString(R.string.preferences_category_slideshow_key));
        slideshowCategory.setVisible(false);

        playBehaviourPref = findPreference(getString(R.string.pref_play_behaviour_key));

        bindSummary(playBehaviourPref);

        bindSummary(findPreference(getString(R.string.pref_pronunciation_slideshow_behaviour_key)));

        bindSummary(findPreference(getString(R.string.pref_slideshow_display_home_key)));

        bindSummary(findPreference(getString(R.string.pref_pronunciation_start_behaviour_key)));

        bindSummary(findPreference(getString(R.string.pref_pronunciation_play_behaviour_key)));

        bindSummary(findPreference(getString(R.string.pref_card_click_behaviour_key)));

        bindSummary(findPreference(getString(R.string.pref_slideshow_order_key)));

        bindSummary(findPreference(getString(R.string.pref_slideshow_interval_key)));

        refreshPreferences();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // buyProListener is the host context, which onAttach stores before this click can happen.
        buyProListener.startPurchase();
        return true;
    }

    public void refreshPreferences() {
        if(getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences("PREFS_KIDS_ALPHABET", Context.MODE_PRIVATE);
            // Nothing is reverted when the flag is false; the categories are hidden only in
            // onCreatePreferences.
            if(pref != null && pref.getBoolean("IS_EXTRA_BUNDLE", false)) {
                // switch to the pro entries now that the user has the extra bundle
                playBehaviourPref.setEntries(R.array.pref_play_behaviour_list_titles_pro);
                playBehaviourPref.setEntryValues(R.array.pref_play_behaviour_list_values_pro);
                // Rebinding recomputes the summary against the pro entries, because the stored
                // value may now match a newly added title.
                bindSummary(playBehaviourPref);
                cardCategory.setVisible(true);
                slideshowCategory.setVisible(true);
                // Removing the entry from the screen means its click listener can no longer fire.
                getPreferenceScreen().removePreference(buyProPref);
            }
        }
    }

    // The context this fragment is attached to must be a BuyProListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement BuyProListener.
        buyProListener = (BuyProListener)context;
    }
}
