/*
 * Takes an invitation code for an extra life, checks it as it is typed and sends it when the user
 * submits. Text changes are debounced through a Handler, so one availability check runs a second
 * after the last keystroke and shows a colored hint. Sending puts the code in a JSON body under
 * "inviter" and calls registerDevice while a progress dialog is open. On success the stored
 * profile-completion flag is cleared and the screen closes. Network callbacks use runOnUiThread
 * before touching errorMessage, progressBar or the dialog holder.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import app.ui.listeners.BaseActivity;
import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.ProgressDialogManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class GetExtraLifeActivity extends BaseActivity {
	public TextView errorMessage;	
	public ProgressBar progressBar;
	public EditText invitationCodeInput;
	
	public Handler handler = new Handler();
	public Runnable checkInvitationRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_invitation_code_screen);
				
		TextView invitationMessage = (TextView) findViewById(R.id.invitation_code_message);

		// %x prints the ARGB int in hex, and substring(2) drops the alpha pair. For example,
		// 0xFF3366CC gives "ff3366cc", and #COLOR# becomes "#3366cc".
		String color = String.format("%x", AppController.getColor(this, R.color.mainColor));
		String html = getString(R.string.registration_extra_life_html_msg).replaceAll("#COLOR#", "#" + color.substring(2));
		Log.d("REGISTRATIONLOG", html);
		invitationMessage.setText(Html.fromHtml(html));
		
		invitationCodeInput = (EditText) findViewById(R.id.txt_invitation_code);
		
		View invitationLayout = findViewById(R.id.invitation_code_view);
		
		errorMessage = (TextView) findViewById(R.id.error_profile_invitation);
        progressBar = (ProgressBar) findViewById(R.id.progress_profile_invitation);
 
        // Checks whether the typed invitation code is available
        checkInvitationRunnable = new Runnable() {
            @Override
            public void run() {
            	// The check reads the field when the runnable fires, not when it was posted, so it
            	// always uses the latest text.
            	controller.notificationController.verifyNick(invitationCodeInput.getText().toString(),
    					new JsonResponseCallback() {

    						@Override
    						public void onSuccess(Object obj, final ChatNotification.NotificationType notificationType) {
    						   runOnUiThread(new Runnable() {
    		    	                @Override
    		    	                public void run() {
    		    	                	showHint(GetExtraLifeActivity.this, R.color.nick_hint_success, R.string.invitation_hint_available);
    		    	                    progressBar.setVisibility(View.GONE);
    		    	                }
    		    	            });
    						}

    						@Override
    						public void onError(final ApiException e, Object obj, final ChatNotification.NotificationType notificationType) {
    							runOnUiThread(new Runnable() {
    	    	                	@Override
    	    	                	public void run() {
    	    	                		// Only a 404 response shows the "unavailable" hint. Other
    	    	                		// errors, or a null exception, just stop the spinner
    	    	                		// without a hint.
    	    	                		if (e != null && e.code == HttpURLConnection.HTTP_NOT_FOUND)
    	    	                        	showHint(GetExtraLifeActivity.this, R.color.nick_hint_error, R.string.invitation_hint_unavailable);
    	    	                		
    	    	                    	progressBar.setVisibility(View.GONE);
    	    	                	}
    	    	                
                               });
    						}
            		    });
            }
        };
        
		invitationCodeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change cancels any pending check and posts a new one after 1000 ms. Typing
				// "abc" quickly therefore triggers a single check, for "abc".
				if (s.length() >= 1) {
					errorMessage.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					
					handler.removeCallbacks(checkInvitationRunnable);
					handler.postDelayed(checkInvitationRunnable, 1000);
					errorMessage.setVisibility(View.GONE);
				} else {
					// Clearing the field cancels a pending check, so no hint arrives for text that
					// is gone.
					handler.removeCallbacks(checkInvitationRunnable);
					errorMessage.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		
		invitationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME send action submits, and returning true consumes it. Other actions
				// return false and keep their default behavior.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendInvitation();
					return true;
				}
				
				return false;
			}
		});

		final Button finishButton = (Button) findViewById(R.id.registerFinish);
		finishButton.setText(R.string.send);

		finishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sendInvitation();
			}
		});
	}
	
	/**
	 * Static, with the activity passed in explicitly. It sets the message, applies the resolved
	 * color and makes the hint visible.
	 */
	public static void showHint(GetExtraLifeActivity s, int color, int message) {
		s.errorMessage.setText(s.getString(message));
		s.errorMessage.setTextColor(AppController.getColor(s, color));
		s.errorMessage.setVisibility(View.VISIBLE);
	}

	public static final int DEFAULT_CODE = 0;
	
	public void sendInvitation() {
		String inviter = invitationCodeInput.getText().toString();
		
		try {
			JSONObject json = new JSONObject();
			json.put("inviter", inviter);
			
			ProgressDialogManager.DialogType dialogTypeMas = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
			// Dismissing any earlier dialog first keeps repeated sends from stacking dialogs or
			// losing track of one.
			if (authDialogHolder != null) {
				authDialogHolder.dismiss();
				authDialogHolder = null;
			}
			// The dialog is created and shown before the request starts, so it covers the whole
			// network call.
			authDialogHolder = ProgressDialogManager.create(this, this, dialogTypeMas, 60000);
			ProgressDialogManager.show(authDialogHolder, this);
			
			controller.notificationController.registerDevice(json.toString(), controller.settings.serverInfo.userId,
					controller.settings.serverInfo.token, new JsonResponseCallback() {

						@Override
						public void onSuccess(Object obj, ChatNotification.NotificationType notificationType) {
							// Clears both the persisted setting and the in-memory flag, so the
							// stored and runtime state agree.
							ChatDatabase.instance.deleteSetting("need_complete_profile_key");
							controller.settings.needsCompleteProfile = false;
							
							runOnUiThread(new Runnable() {
					           @Override
					           public void run() {
					           	// The dialog is dismissed on the UI thread before finish, and the
					           	// holder is nulled so later code sees no open dialog.
					           	if (authDialogHolder != null) {
						     			authDialogHolder.dismiss();
						     			authDialogHolder = null;
						     		}
					           	
					           	finish();
					           }
					        });
						}

						@Override
						public void onError(ApiException e, Object obj, ChatNotification.NotificationType notificationType) {
							// A payload that is not valid JSON array text only prints a stack
							// trace, and the UI step below still runs.
							try {
								if (e != null) {
									String errorMessage	= (String) e.payload;
									
									if (errorMessage != null) {
										JSONArray j = new JSONArray(errorMessage);
									}
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							runOnUiThread(new Runnable() {
					           @Override
					           public void run() {
					           	if (authDialogHolder != null) {
						     			authDialogHolder.dismiss();
						     			authDialogHolder = null;
						     		}
					           	// Unlike the availability check, every send error shows the
					           	// "unavailable" hint, whatever the response code.
					           	showHint(GetExtraLifeActivity.this, R.color.nick_hint_error, R.string.invitation_hint_unavailable);
					           }
					        });
						}
					});	
		} catch (JSONException e) {
			// If building the body throws, no dialog is shown and no request is sent.
			e.printStackTrace();
		}
	}
}
