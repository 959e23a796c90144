/*
 * Looks up a street address for a latitude and longitude on a background thread with the platform
 * geocoder. Callers subclass it and pass two numbers to execute; the result is the first address's
 * lines joined by spaces, or an empty string when nothing is found or the lookup fails.
 */
package tv.ip.my.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public abstract class FetchAddressTask extends AsyncTask<Double, Integer, String> {

    /**
     * Held weakly so a pending lookup does not keep the context alive.
     */
    protected WeakReference<Context> context;

    public FetchAddressTask(Context _context) {
        context = new WeakReference<>(_context);
    }

    /**
     * Expects latitude in gps[0] and longitude in gps[1]; asks for at most one result.
     */
    @Override
    protected String doInBackground(Double... gps) {
        String address = "";
        try {
            if(context.get() != null) {
                Geocoder geocoder = new Geocoder(context.get(), Locale.getDefault());

                // Get the address list
                List<Address> addresses = geocoder.getFromLocation(gps[0], gps[1], 1);
                if (addresses != null && addresses.size() > 0) {
                    // The index bound is inclusive, and each line is followed by a space, leaving
                    // a trailing space.
                    for (int n = 0; n <= addresses.get(0).getMaxAddressLineIndex(); n++)
                        address += addresses.get(0).getAddressLine(n) + " ";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return address;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Empty here, so the result goes nowhere unless a subclass overrides this.
     */
    @Override
    protected void onPostExecute(String result) {
    }
}
