/*
 * Displays the mobile data exemption state for an operator, choosing one of three icons and a
 * message from two flags passed as arguments. newInstance packs the flags and operator name into
 * the arguments bundle, and onCreate reads them back. onCreateView draws the state and, in two of
 * the three states, starts a 12 second auto-close timer. close, reached from the button or the
 * timer, cancels the timer and asks the host MyBaseActivity to close the sponsor info.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.controller.AppController;

public class SponsorInfoFragment extends Fragment {

    private static final String TAG = "SponsorInfoFragment";

    private ImageView iconActive, iconInactive, iconActiveAlert;
    private String operator;
    private boolean enabled;
    private boolean trustable;
    private AppController mAppController;

    /**
     * Created with the fragment and used only to post and cancel timerRunnable.
     */
    private Handler timerHandler = new Handler();
    private Runnable timerRunnable;

    private TextView txtMessage;

    /**
     * Values travel in the arguments bundle rather than fields, so they are restored when the
     * system recreates the fragment.
     */
    public static SponsorInfoFragment newInstance(boolean enabled, boolean trustable, String operator) {
        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "newInstance");

        SponsorInfoFragment fragment = new SponsorInfoFragment();
        Bundle args = new Bundle();
        args.putString("operator", operator);
        args.putBoolean("enabled", enabled);
        args.putBoolean("trustable", trustable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "onCreate");

        // Bundle.getString with a default also returns the default for an explicit null, so
        // operator is never null when toUpperCase runs below.
        operator        = getArguments().getString("operator", "");
        enabled         = getArguments().getBoolean("enabled", false);
        trustable       = getArguments().getBoolean("trustable", false);
        mAppController  = AppController.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_sponsor_info, container, false);
        txtMessage      = rootView.findViewById(R.id.txt_message);
        ImageButton btnClose = rootView.findViewById(R.id.btn_close);
        View frameView      = rootView.findViewById(R.id.frame_view);
        iconActive          = rootView.findViewById(R.id.icon_active);
        iconActiveAlert     = rootView.findViewById(R.id.icon_active_alert);
        iconInactive        = rootView.findViewById(R.id.icon_inactive);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // There are three states: enabled and trustable shows the active icon, enabled but not
        // trustable shows the alert icon with a longer warning, and disabled shows the inactive
        // icon. Only one icon is made visible here; the others keep the visibility the layout
        // gives them.
        if (enabled) {
            if (trustable) {
                iconActive.setVisibility(View.VISIBLE);
                txtMessage.setText("Isenção de internet (operadora "+operator.toUpperCase()+"): ATIVADA");
            }
            else {
                iconActiveAlert.setVisibility(View.VISIBLE);
                txtMessage.setText("ATENÇÃO! " +
                        "Não foi possível identificar qual cartão SIM está configurado para utilização dos dados móveis. " +
                        "Neste caso, a isenção de internet é ativada para o SIM 1 (operadora "+operator.toUpperCase()+"). " +
                        "Verifique se o uso de dados móveis está configurado para o SIM 1 (operadora "+operator.toUpperCase()+") também." );
            }
        } else {
            iconInactive.setVisibility(View.VISIBLE);
            txtMessage.setText("Isenção de internet: DESATIVADA");
        }

        // Created even when it is not posted, so close always has this runnable to pass to
        // removeCallbacks.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                close();
            }
        };

        // Se a config não estiver trustable o dialog fica aberto até o usuário fechar
        // Agora caso a config esteja trustable ou o dados móveis tenham sido desativados tem intervalo de 12 segundos para fechar
        if (trustable || !enabled)
            timerHandler.postDelayed(timerRunnable, 12000);

        return rootView;
    }

    public void close() {
        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "close");

        // Removing the pending callback stops the timer from calling close a second time after a
        // manual close.
        timerHandler.removeCallbacks(timerRunnable);

        try {
            // The timer can fire after the fragment detaches, in which case getActivity returns
            // null and nothing is done; any exception from the cast or the host call is printed
            // and swallowed.
            if (getActivity() != null) {
                ((MyBaseActivity)getActivity()).closeSponsorInfo(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
