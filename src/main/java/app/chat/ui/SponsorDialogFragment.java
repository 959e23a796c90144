/*
 * Shows the sponsor status of the current operator as one of three icons with a message, then
 * closes itself. newInstance packs the enabled flag, trusted flag and operator name into the
 * arguments, and onCreate reads them back. onCreateView uses these values to build the view and
 * start a twelve-second timed close. That timer is skipped when the operator is enabled but not
 * trusted. Both the timer and the close button end in close(), which cancels any pending timer and
 * asks the host BaseActivity to show its fragment again.
 */
package app.chat.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.listeners.BaseActivity;
import app.call.audio.AppController;
import androidx.fragment.app.Fragment;
import tv.ip.mano.R;

public class SponsorDialogFragment extends Fragment {
    public Handler handler = new Handler();
    public TextView messageText;
    public ImageView activeIcon;
    public ImageView activeAlertIcon;
    public ImageView inactiveIcon;
    public String operator;
    public boolean enabled;
    public boolean trustable;
    /**
     * Closes the fragment when it runs; it is kept in a field so close() can remove it from
     * handler.
     */
    public Runnable closeRunnable;

    public SponsorDialogFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppController.DEBUG) {
            Log.d("SPONSORDIALOGLOG", "onCreate");
        }

        Bundle bundle = getArguments();
        // Expects the arguments set by newInstance; missing keys fall back to an empty operator,
        // not enabled and not trusted.
        operator = bundle.getString("operator", "");
        enabled = bundle.getBoolean("enabled", false);
        trustable = bundle.getBoolean("trustable", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppController.DEBUG) {
            Log.d("SPONSORDIALOGLOG", "onDestroy");
        }
    }

    /**
     * Packs the three values into the argument bundle so that onCreate reads them back, including
     * when the system recreates the fragment.
     */
    public static SponsorDialogFragment newInstance(boolean enabled, boolean trustable, String operator) {
        if (AppController.DEBUG) {
            Log.d("SPONSORDIALOGLOG", "newInstance");
        }

        SponsorDialogFragment fragment = new SponsorDialogFragment();
        Bundle args = new Bundle();
        args.putString("operator", operator);
        args.putBoolean("enabled", enabled);
        args.putBoolean("trustable", trustable);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        if (AppController.DEBUG) {
            Log.d("SPONSORDIALOGLOG", "onCreateView");
        }
        final View view = inflater.inflate(R.layout.fragment_sponsor_info, container, false);
        messageText = (TextView) view.findViewById(R.id.txt_message);
        activeIcon = view.findViewById(R.id.icon_active);
        activeAlertIcon = view.findViewById(R.id.icon_active_alert);
        inactiveIcon = view.findViewById(R.id.icon_inactive);
        ImageButton close = (ImageButton) view.findViewById(R.id.btn_close);

        view.findViewById(R.id.frame_view);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // Exactly one of three icons is made visible: active when enabled and trusted, alert when
        // enabled but not trusted, inactive when not enabled. The message follows the same choice,
        // and the alert text names the operator in upper case.
        String message = "";
        if (enabled) {
            if (trustable) {
                activeIcon.setVisibility(View.VISIBLE);
                message += getString(R.string.sponsor_active_message);
                if (AppController.DEBUG) {
                    // The operator name is appended only in debug builds.
                    message += " - " + operator.toUpperCase();
                }
            } else {
                activeAlertIcon.setVisibility(View.VISIBLE);
                message += "ATENÇÃO! Para garantir que a isenção de internet seja ativada, verifique se o chip da operadora "
                        + operator.toUpperCase() + " está configurado para dados móveis. "
                        + "Caso não esteja, tarifas de dados são aplicáveis.";
            }
        } else {
            inactiveIcon.setVisibility(View.VISIBLE);
            message += getString(R.string.sponsor_not_active_message);
        }
        messageText.setText(message);

        closeRunnable = new Runnable() {
                @Override
                public void run() {
                    close();
                }
        };

        // the alert shown for an enabled but untrusted operator stays until closed by hand
        if (trustable || !enabled) {
            // 3000 * 4 is 12000 ms, so the fragment closes itself after twelve seconds.
            handler.postDelayed(closeRunnable, 3000 * 4);
        }

        return view;
    }

    public void close() {
        if (AppController.DEBUG) {
            Log.d("SPONSORDIALOGLOG", "close");
        }
        // Removing the pending runnable means a tap on close cancels the timed close, so close()
        // does not run a second time later.
        handler.removeCallbacks(closeRunnable);
        try {
            // The host activity is cast to BaseActivity; a failed cast or any other exception is
            // printed, not thrown.
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showFragment(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
