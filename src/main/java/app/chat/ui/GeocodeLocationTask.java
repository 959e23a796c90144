/*
 * Turns a latitude/longitude pair into a short place label and a map preview for ProfileFragment.
 * doInBackground reverse-geocodes the point, then forward-geocodes the best available place name
 * to get that place's coordinates, which it stores in latitude and longitude. onPostExecute writes
 * the label and loads a static map image centred there. The fragment's loadTask is cleared when
 * the task finishes, whatever the result.
 */
package app.chat.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.View;

import java.util.List;
import java.util.Locale;

import app.util.AddressLookupTask;

public class GeocodeLocationTask extends AddressLookupTask {

    public double latitude;
    public double longitude;
    public final ProfileFragment locationFragment;

    public GeocodeLocationTask(ProfileFragment locationFragment, Context context) {
        super(context);
        this.locationFragment = locationFragment;
    }

    /**
     * Expects params[0] to be the latitude and params[1] the longitude. Returns null when nothing
     * is found or on any exception, including an empty forward-geocoding result, and an empty
     * string when the context is gone.
     */
    @Override
    public String doInBackground(Double... params) {

        try {
            String location = "";
            if (contextRef.get() != null) {

                Geocoder coder = new Geocoder(contextRef.get(), Locale.getDefault());
                List<Address> addressList = coder.getFromLocation(params[0], params[1], 1);

                if (addressList.size() == 0) {
                    return null;
                }

                // The first present of locality, sub-admin area, admin area and country name is
                // forward-geocoded, but only a locality or sub-admin area starts the label.
                List<Address> locationList;
                if (addressList.get(0).getLocality() != null) {
                    locationList = coder.getFromLocationName(addressList.get(0).getLocality(), 1);
                    location = location.concat(addressList.get(0).getLocality());

                } else if (addressList.get(0).getSubAdminArea() != null) {
                    locationList = coder.getFromLocationName(addressList.get(0).getSubAdminArea(), 1);
                    location = location.concat(addressList.get(0).getSubAdminArea());

                } else if (addressList.get(0).getAdminArea() != null) {
                    locationList = coder.getFromLocationName(addressList.get(0).getAdminArea(), 1);

                } else if (addressList.get(0).getCountryName() != null) {
                    locationList = coder.getFromLocationName(addressList.get(0).getCountryName(), 1);

                } else {
                    return null;
                }

                // Admin areas of 5 characters or fewer are appended. For example, locality
                // Springfield, admin area IL and country code US give Springfield, IL, US.
                if (addressList.get(0).getAdminArea() != null && addressList.get(0).getAdminArea().length() <= 5) {
                    if (location.length() > 0) {
                        location = location.concat(", ");
                    }
                    location = location.concat(addressList.get(0).getAdminArea());
                }
                if (addressList.get(0).getCountryCode() != null) {
                    if (location.length() > 0) {
                        location = location.concat(", ");
                    }
                    location = location.concat(addressList.get(0).getCountryCode());
                }

                latitude = locationList.get(0).getLatitude();
                longitude = locationList.get(0).getLongitude();
            }
            return location;

        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {

        String name = result;
        if (name != null && locationFragment.getActivity() != null) {

            if (locationFragment.cityNameText != null) {
                locationFragment.cityNameText.setText(name);
            }

            float scale = locationFragment.getActivity().getResources().getDisplayMetrics().density;

            // Builds a static map request at zoom 12 and size 440x120, centred on the
            // forward-geocoded coordinates.
            String mapUrl = "http://maps.google.com/maps/api/staticmap?center=";
            mapUrl = new StringBuilder(mapUrl).append(latitude).append(",").append(longitude).toString();
            mapUrl += "&zoom=12";

            int imageWidth = 440;
            int dpHeight = 120;
            mapUrl += "&size=" + imageWidth + "x" + dpHeight;

            mapUrl += "&sensor=false";
            if (locationFragment.mapImageView != null) {
                locationFragment.mapImageView.setImageURI(Uri.parse(mapUrl));
            }
            if (locationFragment.mapView != null) {
                locationFragment.mapView.setVisibility(View.VISIBLE);
            }
        }
        // Cleared on every result, including null.
        locationFragment.loadTask = null;
    }

}
