/*
 * Shows a share overlay with two targets, followers or other apps, plus close and backdrop taps,
 * and every one of these taps pops the back stack. The followers path pops first and then asks the
 * host activity to show its user list. The apps path hands off to the app controller's share
 * action before popping.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;

public class ShareFragment extends Fragment {

    private static final String TAG = "ShareFragment";

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        // The backdrop frame is fetched too, so a tap on it dismisses just like the close button.
        ImageButton btnBack         = view.findViewById(R.id.btn_close);
        Button btnShareFollowers    = view.findViewById(R.id.btn_share_followers);
        Button btnShareApps         = view.findViewById(R.id.btn_share_apps);
        View frameView              = view.findViewById(R.id.frame_view);

        //close
        {

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeShareView();
                }
            });
        }

        // share followers
        {
            btnShareFollowers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // popBackStack only schedules the pop, so getActivity still returns the host
                    // for the cast on the next line; the host must implement
                    // VideoActivityInterface.
                    closeShareView();
                    ( (VideoActivityInterface)getActivity()).showUserListToResult();
                }
            });
        }

        // share apps
        {
            btnShareApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty string goes as the second argument of the shared share action, and
                    // closing comes after it while the fragment is still attached.
                    AppController.getInstance().onShareClick(getActivity(), "");
                    closeShareView();
                }
            });
        }

        // frame
        {
            frameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeShareView();
                }
            });
        }

        return view;
    }

    public void closeShareView() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
