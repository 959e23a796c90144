/*
 * List click handler that looks up the tapped row's country in the activity's adapter by position
 * and finishes the activity with that country.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import tv.ip.my.activities.MyCountryListActivity;

public class CountryItemClickListener implements AdapterView.OnItemClickListener {

    private final MyCountryListActivity activity;

    public CountryItemClickListener(MyCountryListActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.activity.finishWithCountry(this.activity.adapter.getItem(position));
    }
}
