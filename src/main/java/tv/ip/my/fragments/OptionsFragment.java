/*
 * Shows a list of app options and reacts when one is tapped. onCreateView gets the AppController
 * singleton, fills optionsItems through setDefaultOptions and then sets an inner BaseAdapter that
 * reads that same list, so the list must be filled before the adapter is attached. A tapped row's
 * position is used as an index into optionsItems. The option id stored in that item then picks the
 * action: the log option starts LogActivity, and the about option shows a dialog with the app
 * version and the package version code.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.LogActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.OptionsItem;

public class OptionsFragment extends Fragment {

    protected AppController mAppController;

    private ListView listView;
    private OptionsAdapter adp;
    /**
     * Shared by the adapter and the click handler. The order in which setDefaultOptions adds items
     * is the order on screen and the index each tap resolves to.
     */
    private List<OptionsItem> optionsItems;

    /**
     * Option ids are stored in each OptionsItem and matched in onOptionClick. They are independent
     * of list position, so reordering the list does not change which action a row runs.
     */
    private static final int OPTION_LOG = 1;
    private static final int OPTION_REMOVE_DEVICE = 2;
    private static final int OPTION_REMOVE_ALL_DEVICES = 3;
    private static final int OPTION_REMOVE_ACCOUNT = 4;
    private static final int OPTION_ABOUT = 5;

    /**
     * Holds the last about dialog shown so dismissDialogs can close it. It is null when no dialog
     * has been shown or after dismissal.
     */
    private AlertDialog mAlertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAppController = AppController.getInstance();
        optionsItems = new ArrayList<>();

        View root = inflater.inflate(R.layout.fragment_options, container, false);
        listView = (ListView) root.findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView position equals the index into optionsItems because the adapter
                // serves that list in order.
                onOptionClick(position);
            }
        });
        setDefaultOptions();
        adp = new OptionsAdapter();
        listView.setAdapter(adp);

        return root;
    }

    private void onOptionClick(int position) {
        OptionsItem item = optionsItems.get(position);
        switch (item.getOptionId()) {
            case OPTION_LOG:
                startActivity(new Intent(getActivity(), LogActivity.class));
                break;
            case OPTION_ABOUT:
                // Stays 0 if the package lookup throws, so the dialog still opens and ends with
                // "revision: 0".
                int revision = 0;
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    revision = pInfo.versionCode;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Joins the localized version label, the version string from the app settings and
                // the integer version code. A version code of 42, for example, ends the message
                // with "revision: 42".
                String msg = String.format("%s: %s revision: %d",
                        getResources().getString(R.string.version),
                        mAppController.getAppSettings().getAppVersion(),
                        revision);
                mAlertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.about)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
        }
    }

    private void dismissDialogs() {
        // The null check and reset make repeated calls harmless.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    private void setDefaultOptions() {
        // Rows appear in this order: remove-this-device first, log second, about third. Only the
        // log and about ids have a case in onOptionClick.
        optionsItems.add(new OptionsItem("Desregistrar este dispositivo", R.drawable.ic_phonelink_erase_black_24dp, OPTION_REMOVE_DEVICE));

        optionsItems.add(new OptionsItem("Mostrar Log", R.drawable.ic_error_black_24dp, OPTION_LOG));

        optionsItems.add(new OptionsItem("Sobre", R.drawable.ic_info_black_24dp, OPTION_ABOUT));
    }
    private class OptionsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return optionsItems.size();
        }

        @Override
        public OptionsItem getItem(int position) {
            return optionsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, which matches how onOptionClick indexes the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionsItem theItem = getItem(position);
            LayoutInflater li = getActivity().getLayoutInflater();
            View adp = li.inflate(R.layout.generic_list_row, null);

            TextView txtText = (TextView) adp.findViewById(R.id.listText);
            txtText.setText(theItem.getName());

            ImageView imgIcon = (ImageView) adp.findViewById(R.id.listIcon);
            // The icon resource is decoded into a Bitmap because RoundedBitmapDrawableFactory
            // builds from a bitmap, not a resource id.
            Bitmap src = BitmapFactory.decodeResource(OptionsFragment.this.getResources(), theItem.getIcon());

            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(OptionsFragment.this.getResources(), src);
            // Converts 24 dp to pixels. At a density of 2.0 this gives 48 px, and at 1.5 it gives
            // 36 px. The int cast truncates any fraction.
            int px = (int) (24 * (OptionsFragment.this.getResources().getDisplayMetrics().density));
            dr.setBounds(0, 0, px, px);
            // An alpha of 130 out of 255 draws the icon at about half opacity.
            dr.setAlpha(130);
            imgIcon.setImageDrawable(dr);
            return adp;
        }
    }
}
