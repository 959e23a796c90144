/*
 * Turns a latitude and longitude into one address string on a background thread using the platform
 * Geocoder, holding the context only through a weak reference. The class is abstract, so it has to
 * be subclassed before it can be run.
 */
package app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public abstract class AddressLookupTask extends AsyncTask<Double, Integer, String> {

    public WeakReference<Context> contextRef;

    public AddressLookupTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    // params[0] is the latitude, params[1] the longitude.
    @Override
    public String doInBackground(Double... params) {
        // This stays empty if the context has been collected, if the geocoder finds nothing, or if
        // it throws IOException, so callers get an empty string instead of null.
        String address = "";
        try {
            if (contextRef.get() != null) {
                Geocoder geo = new Geocoder(contextRef.get(), Locale.getDefault());
                // Asks for at most one result.
                List<Address> addresses = geo.getFromLocation(params[0], params[1], 1);
                if (addresses != null && addresses.size() > 0) {
                    // The max index is inclusive, hence <=. Every line is followed by a space, so
                    // lines A and B give "A B " with a trailing space.
                    for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                        address += addresses.get(0).getAddressLine(i) + " ";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }
}
