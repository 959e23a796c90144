package tv.ip.my.wallet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.call.audio.AppController;
import app.ui.listeners.BaseActivity;
import app.wallet.SeasonDetailDismissListener;
import app.wallet.WalletManager;

// A wallet season (extra id): its balance and the redemption, which opens OrderFormActivity when the season allows it
public class SeasonDetailActivity extends BaseActivity
{
    public WalletManager.Season season;
    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("id");
        // A missing or unknown id closes the screen.
        if (id != null)
        {
            season = WalletManager.getInstance().findSeason(id);
        }
        if (season == null)
        {
            finish();
            return;
        }
        setContentView(tv.ip.mano.R.layout.activity_season_detail);

        findViewById(tv.ip.mano.R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(tv.ip.mano.R.id.txt_title)).setText(season.getName());
        ((TextView) findViewById(tv.ip.mano.R.id.txt_balance)).setText(season.formatBalance(true));
        ((TextView) findViewById(tv.ip.mano.R.id.txt_target_balance)).setText(season.formatConverted(true));

        findViewById(tv.ip.mano.R.id.btn_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unavailable season shows an explanation instead of opening the order form.
                if (season.isAvailable())
                {
                    Intent intent = new Intent(SeasonDetailActivity.this, OrderFormActivity.class);
                    // OrderFormActivity looks the season up by this id.
                    intent.putExtra("id", season.getId());
                    startActivity(intent);
                }
                else
                {
                    showCanNotRedeemDialog();
                }
            }
        });
    }

    /**
     * Explains that the season cannot be redeemed yet; the close button gets this activity.
     */
    public final void showCanNotRedeemDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, tv.ip.mano.R.style.DialogTransparent);
        // The dialog view has no parent when inflated.
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(tv.ip.mano.R.layout.fragment_wallet_can_not_redeem_dialog, null);
        ImageView icon = view.findViewById(tv.ip.mano.R.id.icon);
        icon.setImageResource(tv.ip.mano.R.drawable.ic_info_outline_white_24dp);
        icon.setColorFilter(AppController.getColor(this, tv.ip.mano.R.color.accentColor));
        ((TextView) view.findViewById(tv.ip.mano.R.id.txt_message)).setText(tv.ip.mano.R.string.wallet_can_not_redeem);
        Button closeButton = view.findViewById(tv.ip.mano.R.id.btn_close);
        builder.setView(view);
        dialog = builder.show();
        closeButton.setOnClickListener(new SeasonDetailDismissListener(this));
    }
}
