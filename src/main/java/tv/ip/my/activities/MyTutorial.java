/*
 * Shows a four-page swipeable tutorial with a row of dot indicators and a close button that marks
 * the tutorial as seen. The pager adapter supplies one layout fragment per page. A page-change
 * listener highlights the matching dot and relabels the button on the last page. Back moves to the
 * previous page rather than closing.
 */
package tv.ip.my.activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import app.ui.listeners.BaseActivity;
import app.call.audio.AppController;
import app.chat.ui.LayoutFragment;

import tv.ip.mano.R;

public class MyTutorial extends BaseActivity {

    public androidx.viewpager.widget.PagerAdapter adapter;
    public ViewPager pager;
    public ViewGroup pageIndicatorContainer;
    public Button closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        this.keepAliveOnDestroy = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ImageView bottomScreenImg = (ImageView)findViewById(R.id.bottom_screen_gradient);
        if (bottomScreenImg != null) {
            bottomScreenImg.setBackground(AppController.getGradientBackground(this));
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppController.getColor(this, R.color.mainColor));
        }

        closeButton = (Button)this.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mode 0 is the private mode. apply writes the tutorial_viewed flag in the
                // background before the activity closes.
                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", 0);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("tutorial_viewed", true);
                ed.apply();
                finish();
            }
        });

        pageIndicatorContainer = (ViewGroup)this.findViewById(R.id.page_indicator_container);

        pager = (ViewPager)findViewById(R.id.pager);

        this.adapter = new TutorialPagerAdapter(this.getSupportFragmentManager());

        pager.setAdapter(adapter);
        // Must match getCount and the number of dots added below; onPageSelected reads a dot for
        // each index up to this count.
        final int pageCount = 4;
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the dot at the selected position stays enabled. For example, position 2
                // enables dot 2 and disables 0, 1 and 3.
                for (int i = 0; i < pageCount; i++) {
                    ImageView imgView = (ImageView)pageIndicatorContainer.getChildAt(i);
                    if (i == position) {
                        imgView.setEnabled(true);
                    } else {
                        imgView.setEnabled(false);
                    }
                    // The last page (index 3) gets one button label and every other page gets the
                    // other.
                    if (position == pageCount - 1) {
                        closeButton.setText("Come\u00e7ar");
                    } else {
                        closeButton.setText("Pular e come\u00e7ar");
                    }
                }
            }
        };
        // Register the listener in the pager's listener list
        pager.addOnPageChangeListener(pageListener);
        for (int i = 0; i < pageCount; i++) {
            ImageView indicatorImg = new ImageView(this);
            indicatorImg.setImageResource(R.drawable.ic_page_indicator);
            float density = this.getResources().getDisplayMetrics().density;
            // For example, at density 2.0 each dot is 20 px square with 16 px margins on every
            // side.
            int size = (int)(10 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            int m = (int)(8 * density);
            params.setMargins(m, m, m, m);
            indicatorImg.setLayoutParams(params);
            indicatorImg.setEnabled(true);
            // Only the first dot starts enabled, which matches the pager opening on page 0.
            if (i > 0) {
                indicatorImg.setEnabled(false);
            }
            pageIndicatorContainer.addView(indicatorImg);
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page the back press is taken and nothing happens, so back never closes the
        // tutorial.
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Any index outside 1 to 3 falls through to the first tutorial layout.
            switch (i) {
                case 0:
                default:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_1);

                case 1:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_2);

                case 2:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_3);

                case 3:
                    return LayoutFragment.newInstance(R.layout.fragment_tutorial_4);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

    }
}
