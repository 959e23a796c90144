/*
 * Shows a searchable list of countries with calling codes read from a JSON asset, and hands the
 * chosen country back to the calling activity. onCreate parses the asset into allCountries, sorts
 * it, and copies it into displayedCountries, which backs the adapter. Each edit of the search text
 * runs the adapter's filter over allCountries and replaces the adapter contents with the matches.
 * The view animator shows child 1 while searching and child 0 otherwise. Leaving without a pick
 * returns empty values through finishWithCountry.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.ui.listeners.CountryComparator;
import app.ui.listeners.CountryItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class MyCountryListActivity extends Activity {

    public static final int DEFAULT_INDEX = 0;
    public EditText searchInput;
    public ListView listView;
    public ViewAnimator viewAnimator;
    /**
     * Full sorted list parsed from the asset; the filter always searches this list, never the one
     * on screen.
     */
    public ArrayList<Country> allCountries;
    /**
     * Backing list of the adapter, so the filter's clear and addAll calls on the adapter change
     * this list.
     */
    public ArrayList<Country> displayedCountries;
    public CountryAdapter adapter;
    public ImageButton openSearchButton;
    public ImageButton closeSearchButton;
    public ImageButton clearSearchButton;
    public ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);

        listView = (ListView) findViewById(R.id.listView);
        viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);

        backButton = (ImageButton) findViewById(R.id.btn_back);
        clearSearchButton = (ImageButton) findViewById(R.id.btn_clear_search);
        closeSearchButton = (ImageButton) findViewById(R.id.btn_close_search);
        openSearchButton = (ImageButton) findViewById(R.id.btn_open_search);

        // searchInput is read only when the button is clicked, and it is assigned later in this
        // same onCreate.
        openSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAnimator.setDisplayedChild(1);
                searchInput.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAnimator.setDisplayedChild(0);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires onTextChanged with an empty prefix, which every name
                // starts with, so the full list comes back.
                searchInput.setText("");
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without a choice still reports RESULT_OK, with an empty name, code 0 and
                // an empty iso.
                finishWithCountry(null);
            }
        });

        displayedCountries = new ArrayList<>();
        allCountries = new ArrayList<>();
        try {
            InputStream is = getAssets().open("phone_code.json");

            // The buffer is sized from available() and filled with a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = null;
            json = new String(buffer, "UTF-8");

            try {
                JSONArray array = new JSONArray(json);
                // Only Portuguese has its own names; every other language falls back to English,
                // so a pt device reads name_pt and all others read name_en.
                String lang = Locale.getDefault().getLanguage();
                if (!lang.equalsIgnoreCase("pt")) lang = "en";

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // A missing key makes getString or getInt throw JSONException, which skips the
                    // sort and the copy below, so the list on screen stays empty.
                    Country country = new Country(object.getString("name_" + lang), object.getInt("e164"), object.getString("iso2"));
                    allCountries.add(country);
                }

                Collections.sort(allCountries, new CountryComparator(MyCountryListActivity.this));

                // Copying after the sort means the list first shows every country in comparator
                // order.
                displayedCountries.addAll(allCountries);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        adapter = new CountryAdapter(MyCountryListActivity.this, displayedCountries);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new CountryItemClickListener(MyCountryListActivity.this));

        searchInput = (EditText) findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread, so the list updates just after each keystroke.
                adapter.countryFilter.filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public class CountryAdapter extends ArrayAdapter<Country> implements Filterable {
        public CountryAdapter(Context context, ArrayList<Country> countries) {
            super(context, 0, countries);
        }

        /**
         * Kept as a field so the text watcher can call it directly; getFilter returns this same
         * instance.
         */
        public Filter countryFilter = new Filter() {

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                final FilterResults oReturn = new FilterResults();
                final ArrayList<Country> results = new ArrayList<Country>();
                // A null constraint means no search, so the whole list is returned.
                if (constraint != null && allCountries != null) {
                    int count = allCountries.size();
                    for (int i = 0; i < count; i++) {
                        final Country country = allCountries.get(i);
                        // Case-insensitive prefix match on the localized name: "bra" matches a
                        // name that starts with "Bra", but not one that contains it further in.
                        if (country.name.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            results.add(country);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    oReturn.values = allCountries;
                    oReturn.count = allCountries.size();
                }
                return oReturn;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Going through the adapter both replaces displayedCountries and tells the list to
                // redraw.
                adapter.clear();
                adapter.addAll((ArrayList<Country>) results.values);
            }
        };

        @Override
        public Filter getFilter() {
            return countryFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_list_row, parent, false);
            }

            TextView name = (TextView) convertView.findViewById(R.id.txt_name);
            TextView code = (TextView) convertView.findViewById(R.id.txt_code);

            name.setText(country.name);
            code.setText(String.valueOf(country.code));

            return convertView;
        }
    }

    /**
     * One entry from the asset: localized name, e164 calling code and the iso2 code.
     */
    public class Country {
        public String name, iso;
        public int code;

        public Country(String name, int code, String iso) {
            this.name = name;
            this.code = code;
            this.iso = iso;
        }
    }

    /**
     * Returns the pick as the extras name, code and iso, using empty strings and 0 when country is
     * null, then closes the activity.
     */
    public final void finishWithCountry(Country country) {
        Intent data = new Intent();
        data.putExtra("name", country != null ? country.name : "");
        data.putExtra("code", country != null ? country.code : 0);
        data.putExtra("iso", country != null ? country.iso : "");
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithCountry(null);
    }
}
