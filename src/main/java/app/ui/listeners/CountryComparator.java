/*
 * Orders countries by name, ignoring case, and compares the names after NFD normalization, which
 * splits accented letters into a base letter and a mark.
 */
package app.ui.listeners;

import java.text.Normalizer;
import java.util.Comparator;

import app.util.Logger2;
import tv.ip.my.activities.MyCountryListActivity;

public class CountryComparator implements Comparator<MyCountryListActivity.Country> {

    public CountryComparator(MyCountryListActivity myCountryListActivity) {
    }

    @Override
    public int compare(MyCountryListActivity.Country country1, MyCountryListActivity.Country country2) {
        try {
            return Normalizer.normalize(country1.name, Normalizer.Form.NFD).toLowerCase().compareTo(Normalizer.normalize(country2.name, Normalizer.Form.NFD).toLowerCase());
        } catch (Exception e) {
            // If normalization throws, the error is logged and a plain lowercase comparison of the
            // raw names is used instead.
            Logger2.logException(e);
            return country1.name.toLowerCase().compareTo(country2.name.toLowerCase());
        }
    }
}
