/*
 * Shows the favorite channels list under a header that a ViewAnimator switches between a plain bar
 * (child 0) and a search bar (child 1). Typed text, submitted queries and clears are passed to a
 * filter listener that reaches the activity only through onServiceEvent. Until that listener
 * arrives, search input changes nothing. The list is a ChannelListFragment added in onCreate with
 * the IS_FAVORITE argument set. Settings-change callbacks open the player through
 * showPlayerFragment.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.listeners.BaseActivity;
import app.call.audio.EmptyCallbackListener;
import app.chat.ui.ChannelListFragment;

import tv.ip.mano.R;

public class FavoriteChannelsActivity extends BaseActivity {
	public EditText searchInput;
	public ViewAnimator viewAnimator;
	public MyMainActivity.TabContent searchListener;
	public ChannelListFragment channelsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_favorite_channels);

		viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		ImageButton btn_clear_search = (ImageButton) findViewById(R.id.btn_clear_search);
		ImageButton btn_close_search = (ImageButton) findViewById(R.id.btn_close_search);
		ImageButton btn_open_search = (ImageButton) findViewById(R.id.btn_open_search);
		ImageButton btn_ok = (ImageButton) findViewById(R.id.btn_ok);		

		// searchInput is only assigned further down, but these listeners read it only when
		// clicked, which is after onCreate has finished.
		btn_open_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setDisplayedChild(1);
				searchInput.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);                        
				imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		btn_close_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setDisplayedChild(0);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
			}
		});

		btn_clear_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The clear button works in two steps: a press with text empties the field and
				// refilters, and a press on an already empty field closes the search bar and hides
				// the keyboard.
				if (searchInput.getText().length() > 0) {
					// setText also fires the TextWatcher below, so a clear calls filter twice:
					// first with false from the watcher, then with true here.
					searchInput.setText("");

					if (searchListener != null)
						searchListener.filter("", true);
				}
				else {
					viewAnimator.setDisplayedChild(0);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		searchInput = (EditText) findViewById(R.id.search_input);

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {

				// Submitting an empty field does nothing. Returning false leaves the editor action
				// unconsumed, so the keyboard's default handling still runs.
				if (searchInput.length() > 0) {
					if (searchListener != null)
						searchListener.filter(searchInput.getText().toString(), true);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
				}

		        return false;
		    }
		});

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke filters with false as the second argument. The submit and clear
				// paths pass true.
				if (searchListener != null)
            		searchListener.filter(s, false);
			}
		});

		channelsFragment = new ChannelListFragment();
		Bundle args = new Bundle();
		// This flag is what tells the shared ChannelListFragment to list favorites.
		args.putBoolean("IS_FAVORITE",true);
		channelsFragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container,channelsFragment);
        ft.commit();
	}

	@Override
	public void onServiceEvent(MyMainActivity.TabContent l) {	
		// This is the only place searchListener is set, so each filter call above checks it for
		// null.
		searchListener = l;
	}

	@Override
	public EmptyCallbackListener createCallbackListener() {
		return new EmptyCallbackListener(this) {
			@Override
			public void onSettingsChanged(boolean shouldOpen, boolean isGroup, String key) {
				showPlayerFragment(shouldOpen, isGroup, key, true);
			}
		};
	}	
}
