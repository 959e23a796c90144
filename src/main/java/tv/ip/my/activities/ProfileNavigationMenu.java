package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.ui.listeners.AboutButtonListener;
import app.ui.listeners.AccountOptionsClickListener;
import app.ui.listeners.AdminTapListener;
import app.ui.listeners.EditProfileClickListener;
import app.ui.listeners.ExtraLifeClickListener;
import app.ui.listeners.ExtraLifeDialogListener;
import app.ui.listeners.LabsOptionsClickListener;
import app.ui.listeners.MyUsersClickListener;
import app.ui.listeners.OpenUserListClickListener;
import app.ui.listeners.PhoneStatePermissionClickListener;
import app.ui.listeners.ProfileChatSettingsClick;
import app.ui.listeners.ProfileLivesHandler;
import app.ui.listeners.ProfileMenuGlassSessionClick;
import app.ui.listeners.ProfileMenuPrivacyClick;
import app.ui.listeners.ProfileMenuResetRunnable;
import app.ui.listeners.ProfileMenuWebChatClick;
import app.ui.listeners.UserListClickListener;
import tv.ip.mano.R;

// Drawer of the main screen: the user's lives and the items that open the profile, lists and settings screens
public class ProfileNavigationMenu {
    public Context context;
    public AppController session;
    public DrawerLayout drawerLayout;
    public View menuView;
    /**
     * Handler() binds to the looper of the thread that builds the menu.
     */
    public Handler handler = new Handler();
    public Runnable refreshRunnable;
    // taps on the title; 10 of them within 5 seconds show the labs item
    public int tabIndex = 0;
    public AlertDialog dialog;
    public TextView lifeCountText;
    /**
     * While lastUpdate stays 0, the elapsed time is the whole current clock value, so every drawer
     * open fetches the lives.
     */
    public long lastUpdate = 0;
    public View labsButton;

    public ProfileNavigationMenu(MyMainActivity activity) {
        context = activity;
        session = activity.controller;
        drawerLayout = activity.drawerLayout;
        menuView = activity.findViewById(R.id.profile_menu);
        refreshRunnable = new ProfileMenuResetRunnable(this);

        lifeCountText = menuView.findViewById(R.id.life_count_text);
        // This shows the stored count until a fetch from the server returns.
        lifeCountText.setText(String.valueOf(session.settings.getLivesCount()));
        labsButton = menuView.findViewById(R.id.btn_labs);
        labsButton.setVisibility(View.GONE);

        menuView.findViewById(R.id.menu_title).setOnClickListener(new AdminTapListener(this));
        View editProfileButton = menuView.findViewById(R.id.btn_edit_profile);
        editProfileButton.setOnClickListener(new EditProfileClickListener(this));
        // The click listener is still attached, but the button is hidden when the settings disable
        // profile editing.
        if (session.settings.isEditProfileDisabled()) {
            editProfileButton.setVisibility(View.GONE);
        }
        menuView.findViewById(R.id.btn_followers).setOnClickListener(new MyUsersClickListener(this));
        menuView.findViewById(R.id.btn_following).setOnClickListener(new UserListClickListener(this));
        menuView.findViewById(R.id.btn_blocked).setOnClickListener(new OpenUserListClickListener(this));
        menuView.findViewById(R.id.btn_extra_life).setOnClickListener(new ExtraLifeClickListener(this));
        menuView.findViewById(R.id.btn_invite).setOnClickListener(new ExtraLifeDialogListener(this));
        menuView.findViewById(R.id.btn_privacy).setOnClickListener(new ProfileMenuPrivacyClick(this));
        menuView.findViewById(R.id.btn_account).setOnClickListener(new AccountOptionsClickListener(this));
        menuView.findViewById(R.id.btn_chat_settings).setOnClickListener(new ProfileChatSettingsClick(this));
        menuView.findViewById(R.id.btn_web_chat).setOnClickListener(new ProfileMenuWebChatClick(this));
        menuView.findViewById(R.id.btn_glass_session).setOnClickListener(new ProfileMenuGlassSessionClick(this));
        menuView.findViewById(R.id.btn_phone_state).setOnClickListener(new PhoneStatePermissionClickListener(this));
        labsButton.setOnClickListener(new LabsOptionsClickListener(this));
        menuView.findViewById(R.id.btn_about).setOnClickListener(new AboutButtonListener(this));

        // Lives are requested on each drawer open, and loadLives decides whether to actually
        // fetch.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                loadLives();
            }
        });
    }

    /**
     * Gives the listeners that hold this menu access to the activity's resources.
     */
    public Resources getResources() {
        return context.getResources();
    }

    public static void closeDrawer(ProfileNavigationMenu menu) {
        menu.drawerLayout.closeDrawer(menu.menuView);
    }

    public void loadLives() {
        // A fetch runs only when more than TWO_MINUTES_MILLIS have passed since lastUpdate. This
        // method never changes lastUpdate itself.
        if (System.currentTimeMillis() - lastUpdate > AppSettings.TWO_MINUTES_MILLIS) {
            session.notificationController.getLives(session.settings.serverInfo.userId, new ProfileLivesHandler(this));
        }
    }
}
