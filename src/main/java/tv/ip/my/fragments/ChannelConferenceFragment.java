/*
 * Shows the channel's participants as a sectioned list and lets the user choose which incoming
 * media the hosting activity shows. The activity pushes three user lists into updateUserView. That
 * method flattens them into userList, flags the first user of each section as a header and may put
 * a synthetic "all cameras" row on top. The adapter reads userList directly, so every change to it
 * must be followed by notifyDataSetChanged. Row taps and the camera and sharing buttons all go
 * through changeSelectedMedia, which picks a media id and hands it to the activity through
 * setMediaIdRx. For channel owners and operators, rows also offer collaboration, moderation and
 * private-message controls that call AppController.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelUser;

public class ChannelConferenceFragment extends Fragment implements MyVideoActivity.ChannelConferenceInterface {

	private static final String TAG = "ChannelConferenceFrag";
	/**
	 * Created once at field initialisation, so the same adapter is set on every ListView this
	 * fragment inflates.
	 */
	private AudienceListAdapter adp = new AudienceListAdapter();
	private boolean mIsScrolling = false;
	private int mListStartItem = 0;
	private int mListEndItem = 0;

	/**
	 * When true, each row shows the nickname followed by its media id in parentheses; showMediaId
	 * toggles it.
	 */
	private boolean displayMediaId = false;
	private VideoActivityInterface parentActivity;
    private ListView listView;
	/**
	 * Flattened rows in display order; adapter positions index this list directly, so getView and
	 * changeSelectedMedia see the same user at the same position.
	 */
	private List<ChannelUser> userList = new ArrayList<ChannelUser>();

	/**
	 * Nickname of the synthetic "all cameras" row; it is always compared case-insensitively, so
	 * any user whose nickname matches it is handled as that row.
	 */
	private static final String ALL_CAM_ID = "**all-cam-id**";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement VideoActivityInterface, otherwise this cast throws
        // ClassCastException.
        parentActivity = (VideoActivityInterface) getActivity();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_audience_list, container, false);
		// Drops rows left from an earlier view so the new list starts empty until the next
		// updateUserView call.
		this.userList.clear();

        listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adp);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// A plain row tap passes both selection flags as false, so changeSelectedMedia
				// decides on its own between camera and app sharing.
				changeSelectedMedia(position, false, false);
			}
		});
		return view;
	}
    
    
    @Override
    public void onAttach(Context activity) {
    	super.onAttach(activity);
    	((VideoActivityInterface)getActivity()).onChannelAConferenceFragmentAttach(this);

    }


	@Override
	public void updateUserView(List<ChannelUser> txUsers, List<ChannelUser> voiceUsers, List<ChannelUser> channelUsers) {

		this.userList.clear();
		
		// Flags are cleared on every user before the first one is marked, because the same
		// ChannelUser objects can arrive again on later updates with their old header flags still
		// set.
		if(txUsers.size() > 0){
			for(ChannelUser user : txUsers){
				user.setHasHeader(false);
			}
			
			txUsers.get(0).setHasHeader(true);
			txUsers.get(0).setHeaderTitle("Transmitindo");
		}
		

		this.userList.addAll(txUsers);

		// Counts selectable streams: each transmitting user adds one for an app share and one for
		// a camera. A single user with both yields 2, which is enough for the all-cameras row; a
		// single user with only a camera yields 1, so no row is added.
		int numActiveChannel = 0;


		for(ChannelUser user : txUsers){
			if(user.isAppSharringEnabled()){
				numActiveChannel++;
			}

			if(user.isTxEnabled()){
				numActiveChannel++;
			}
		}

		if (AppController.getInstance().isMyChannelOrCall() || AppController.getInstance().isIAmOperator()) {
			// Iterates over a copy so that removing from voiceUsers inside the loop does not throw
			// ConcurrentModificationException.
			List<ChannelUser> tmpUser = new ArrayList<ChannelUser>(voiceUsers);
			
			for(ChannelUser user : tmpUser){
				// At this point userList holds only the transmitting users, so this drops voice
				// users who already appear in that section; nicknames match case-insensitively.
				ChannelUser tmp = findUserByNick(user.getNickname(), userList);

				if(tmp != null){
					voiceUsers.remove(user);
				}
			}

			if (voiceUsers.size() > 0) {
				for (ChannelUser user : voiceUsers) {
					user.setHasHeader(false);
				}
				voiceUsers.get(0).setHasHeader(true);
				voiceUsers.get(0).setHeaderTitle("Solicitando colaboração");
			}

			userList.addAll(voiceUsers);

		}

		if (channelUsers.size() > 0) {
			for (ChannelUser user : channelUsers) {
				user.setHasHeader(false);
			}
			channelUsers.get(0).setHasHeader(true);
			channelUsers.get(0).setHeaderTitle("Usuários no canal");

			// The count is appended only from ten users up; with 12 users the title gets " (12)"
			// added after it.
			if(channelUsers.size() >= 10){
				channelUsers.get(0).setHeaderTitle(channelUsers.get(0).getHeaderTitle() + " ("+ channelUsers.size()+")");
			}
		}

		userList.addAll(channelUsers);

		// The synthetic row is added only when more than one stream exists and the session is not
		// audio only. It is inserted at index 0, which changeSelectedMedia relies on when it
		// updates its highlight.
		if (numActiveChannel > 1 && !AppController.getInstance().isAudioOnly()) {
			ChannelUser user = new ChannelUser(ALL_CAM_ID);
			user.setName("Exibir todas as câmeras");

			// The row is marked active when the current media id is 0, the same id that choosing
			// this row passes to setMediaIdRx.
			if (this.parentActivity.getCurrentMediaId() == 0) {
				user.setActive(true);
			} else {
				user.setActive(false);
			}

			userList.add(0, user);
		}

		this.adp.notifyDataSetChanged();

	}

    @Override
    public void showMediaId(boolean show) {
        this.displayMediaId = show;
        this.adp.notifyDataSetChanged();
    }

	/**
	 * Linear, case-insensitive search that returns the first match or null; a null nickname on
	 * either side would throw.
	 */
	private ChannelUser findUserByNick(String nick, List<ChannelUser> userList){
		for(ChannelUser user : userList){
			if(user.getNickname().toLowerCase().equals(nick.toLowerCase())){
				return user;
			}
		}

		return null;
	}

	/**
	 * Chooses what the activity shows for the tapped row; the flags say whether the sharing button
	 * or the camera button was pressed. For a user with both sharing and camera, a row tap shows
	 * the share unless it is already current, in which case it switches to the camera, so repeated
	 * taps alternate between the two.
	 */
	private void changeSelectedMedia(int position, boolean isAppSharingSelected, boolean isCamSelected) {

		Log.d(TAG, "btnCameraClicked " + position);

		ChannelUser user = this.adp.getItem(position);

		if(user.isAppSharringEnabled() || user.isMediaVoice() || user.isTxEnabled() || user.isMediaVoiceRequest()){

			// In audio-only mode, media rows never change the selection.
			if(AppController.getInstance().isAudioOnly())
				return;

			if(user.isAppSharringEnabled() && user.isTxEnabled() && !isAppSharingSelected && !isCamSelected){

				if(parentActivity.getCurrentMediaId() != user.getAppSharingId()){
					showApplicationSharring(user);
				}else{
					showVideoTx(user);
				}

			}else if(!user.isAppSharringEnabled() && !isAppSharingSelected){

				// Without app sharing only the camera can be shown; a voice user who is not
				// transmitting gets no change from a row tap.
				if(user.isTxEnabled() || isCamSelected){
					showVideoTx(user);
				}


			}else if((parentActivity.getCurrentMediaId() != user.getAppSharingId()) && !isCamSelected){


				// Reached by the sharing button, or by a row tap on a user without an active
				// camera, when the share is not already current.
				showApplicationSharring(user);
			}else{
				// The share is already current here, so only the camera button changes the
				// selection.
				if(isCamSelected){
					showVideoTx(user);
				}
			}

		}else{

			// Rows without any media are either the synthetic all-cameras row or a plain channel
			// user.
			if(user.getNickname().equalsIgnoreCase(ALL_CAM_ID)){
				parentActivity.setMediaIdRx(0);

				// Assumes the all-cameras row sits at index 0, as updateUserView inserts it.
				this.userList.get(0).setActive(true);
				this.adp.notifyDataSetChanged();

			}else{
				// Selecting any other media-less row clears the all-cameras highlight when that
				// row is present at index 0.
				if(this.userList.get(0).getNickname().equalsIgnoreCase(ALL_CAM_ID)){
					this.userList.get(0).setActive(false);
					this.adp.notifyDataSetChanged();
				}
			}

		}

	}

	private void showApplicationSharring(ChannelUser user){
		// App sharing is selected by its own id, which is separate from the user's camera media
		// id.
		parentActivity.setMediaIdRx(user.getAppSharingId());
	}

	private void showVideoTx(ChannelUser user){
		// The local user's own camera is requested with -1; any other user's camera uses their
		// media id.
		if(user.getNickname().equalsIgnoreCase(AppController.getInstance().getAppSettings().getUserInfo().getNick()))
			parentActivity.setMediaIdRx(-1);
		else
			parentActivity.setMediaIdRx(user.getMediaId());

	}

	/**
	 * Caches the child views of an inflated row; it is stored as the row's tag so recycled rows
	 * skip findViewById.
	 */
	private static class Holder {

        View baseView;
		TextView name;
		ImageButton btnCamera;
		ImageButton btnCameraActive;
		ImageButton btnAppSharingActive;
		ImageButton btnAppSharing;
		ImageButton btnMediaRequest;
		ImageButton btnRemoveColaboration;
		ImageView badgeOwner;
		ImageView badgeAdmin;
		SimpleDraweeView avatar;
		ProgressBar loading;
		SeekBar volume;
		ImageButton btnPrivateMessage;
		ImageButton btnOptions;
		ImageView badgePrivateMessage;
		View volumeView;
		ViewGroup header;
		ViewGroup headerMargin;
		TextView headerTitle;
	}
    /**
     * Item ids are just positions, so they are not stable across list updates.
     */
    private class AudienceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ChannelConferenceFragment.this.userList.size();
        }

        @Override
        public ChannelUser getItem(int position) {
            return ChannelConferenceFragment.this.userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ChannelUser user = getItem(position);

            Holder holder;
            View view = convertView;
            if (view == null) {

				LayoutInflater inflater = getActivity().getLayoutInflater();

				// Inflated without a parent, so the ListView supplies the layout parameters when
				// it attaches the row.
				view = inflater.inflate(R.layout.person_list_row, null);
                holder = new Holder ();
				holder.name = (TextView) view.findViewById(R.id.listText);
				holder.avatar = (SimpleDraweeView) view.findViewById(R.id.listIcon);
				holder.btnCamera = (ImageButton) view.findViewById(R.id.btn_camera);
				holder.btnCameraActive = (ImageButton) view.findViewById(R.id.btn_cameraactive);
				holder.btnAppSharing = (ImageButton) view.findViewById(R.id.btn_appsharing);
				holder.btnAppSharingActive = (ImageButton) view.findViewById(R.id.btn_appsharingactive);
				holder.btnMediaRequest = (ImageButton) view.findViewById(R.id.btn_mediarequest);
				holder.btnRemoveColaboration = (ImageButton) view.findViewById(R.id.btn_removecolaboration);
				holder.badgeOwner = (ImageView) view.findViewById(R.id.img_owner_badge);
				holder.badgeAdmin = (ImageView) view.findViewById(R.id.img_admin_badge);
				holder.baseView = view.findViewById(R.id.base_view);
				holder.loading = (ProgressBar)view.findViewById(R.id.loading_indicator);
				holder.volume = (SeekBar)view.findViewById(R.id.volume);
				holder.volumeView = (View)view.findViewById(R.id.volume_view);
				holder.badgePrivateMessage = (ImageView)view.findViewById(R.id.badge_private_message);
				holder.btnPrivateMessage = (ImageButton)view.findViewById(R.id.btn_private_chat);
				holder.btnOptions = (ImageButton)view.findViewById(R.id.btn_options);
                holder.header = (ViewGroup)view.findViewById(R.id.header);
                holder.headerMargin = (ViewGroup)view.findViewById(R.id.margin);
                holder.headerTitle = (TextView)view.findViewById(R.id.title);

                view.setTag(holder);
            } else
                holder = (Holder) view.getTag();

            holder.baseView.setBackgroundColor(0x00FFFFFF);

            holder.loading.setVisibility(View.GONE);
			holder.name.setText(user.getNickname());

            if (displayMediaId){
                // For example, nickname "alice" with media id 7 is shown as "alice (7)".
                holder.name.setText(String.format("%s (%d)", user.getNickname(), user.getMediaId()));
            }
			holder.btnCamera.setVisibility(View.GONE);

			holder.btnCameraActive.setVisibility(View.GONE);
			
			holder.btnAppSharing.setVisibility(View.GONE);
			holder.btnAppSharingActive.setVisibility(View.GONE);

			holder.btnMediaRequest.setVisibility(View.GONE);
			holder.btnRemoveColaboration.setVisibility(View.GONE);
			holder.btnPrivateMessage.setVisibility(View.GONE);
			holder.badgePrivateMessage.setVisibility(View.GONE);
			holder.btnOptions.setVisibility(View.GONE);


            if(!AppController.getInstance().isAudioOnly())
            {
                if(user.isTxEnabled()){

                    // Shows the inactive camera button when a single media is selected (id not 0),
                    // and that media is not this user's camera or the own preview is selected, and
                    // the row is not the local user while their preview is selected. If the
                    // current id equals this user's media id and no preview is selected, the
                    // active button is shown instead.
                    if((parentActivity.getCurrentMediaId() != 0) &&
							(parentActivity.getCurrentMediaId() != user.getMediaId() || parentActivity.isSelectedMyCamPreview()) &&
                            (!parentActivity.isSelectedMyCamPreview() || !user.getNickname().equalsIgnoreCase( AppController.getInstance().getAppSettings().getUserInfo().getNick()) )){


                        holder.btnCamera.setVisibility(View.VISIBLE);
						// Keeping in-row buttons unfocusable lets the ListView still deliver item
						// clicks for the row.
						holder.btnCamera.setFocusable(false);
                        holder.btnCamera.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changeSelectedMedia(position, false, true);

                            }
                        });



                    }else{
                        // The highlight applies only when a single media is selected; in the
                        // all-cameras view (id 0) the button is active but the row stays
                        // unhighlighted.
                        holder.btnCameraActive.setVisibility(View.VISIBLE);

                        if(parentActivity.getCurrentMediaId() != 0)
                        {
                            holder.baseView.setBackgroundColor(AppController.getColor(getContext(), R.color.cell_selected_bg));
                        }

						holder.btnCameraActive.setFocusable(false);
                        holder.btnCameraActive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changeSelectedMedia(position, false, true);
                            }
                        });
                    }
                }

                if(user.isAppSharringEnabled()){

					// Same rule as the camera test above, checked against the user's app sharing
					// id.
					if(parentActivity.getCurrentMediaId() != 0 &&
							((parentActivity.getCurrentMediaId() != user.getAppSharingId() || parentActivity.isSelectedMyCamPreview())) &&
							(!parentActivity.isSelectedMyCamPreview() || !user.getNickname().equalsIgnoreCase( AppController.getInstance().getAppSettings().getUserInfo().getNick())) ){

						holder.btnAppSharing.setVisibility(View.VISIBLE);

						holder.btnAppSharing.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								changeSelectedMedia(position, true, false);
							}
						});
						holder.btnAppSharing.setFocusable(false);
					}else{
						holder.btnAppSharingActive.setVisibility(View.VISIBLE);
						if(parentActivity.getCurrentMediaId() != 0)
						{
							holder.baseView.setBackgroundColor(AppController.getColor(getContext(), R.color.cell_selected_bg));
						}
						holder.btnAppSharingActive.setFocusable(false);
						holder.btnAppSharingActive.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								changeSelectedMedia(position, true, false);
							}
						});
					}
                }
            }


			// Collaboration controls appear only for the channel owner, a call, or an operator.
			if(AppController.getInstance().isMyChannelOrCall() || AppController.getInstance().isIAmOperator()) {
				if(user.isTxEnabled()){
					holder.btnRemoveColaboration.setVisibility(View.VISIBLE);
					holder.btnRemoveColaboration.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

                            // The button is swapped for the spinner at once; the next rebind
                            // resets both, since the top of getView hides the spinner.
                            holder.btnRemoveColaboration.setVisibility(View.GONE);
                            holder.loading.setVisibility(View.VISIBLE);

							Log.d(TAG, "btnRemoveColaborationClicked " + position);

							// The third argument to setMediaTx depends on whether this user is
							// currently a media voice user.
							if(AppController.getInstance().isMediaVoiceUser(user.getNickname())){
								AppController.getInstance().setMediaTx(user.getNickname(), false, true);
							}else{
								AppController.getInstance().setMediaTx(user.getNickname(), false, false);
							}


						}
					});

					holder.btnRemoveColaboration.setFocusable(false);

				}else if(user.isMediaVoiceRequest()){

					holder.btnMediaRequest.setVisibility(View.VISIBLE);
					holder.btnMediaRequest.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

                            holder.btnMediaRequest.setVisibility(View.GONE);
                            holder.loading.setVisibility(View.VISIBLE);

							Log.d(TAG, "btnMediaRequestClicked " + position);

							// The third argument is true only when no media voice user exists yet.
							if(AppController.getInstance().hasMediaVoiceUser()){
								AppController.getInstance().setMediaTx(user.getNickname(), true, false);
							}else{
								AppController.getInstance().setMediaTx(user.getNickname(), true, true);
							}

						}
					});

					holder.btnMediaRequest.setFocusable(false);
				}
			}

			// The volume slider appears only for other transmitting users, and it starts at the
			// volume stored for that nickname and media id.
			if(user.isTxEnabled()){

				if(!user.getNickname().equalsIgnoreCase(AppController.getInstance().getAppSettings().getUserInfo().getNick())){
					holder.volumeView.setVisibility(View.VISIBLE);
					holder.volume.setProgress(AppController.getInstance().getMediaIdVolume(user.getNickname(), user.getMediaId()));
				}else{
					holder.volumeView.setVisibility(View.GONE);
				}


			}else{
				holder.volumeView.setVisibility(View.GONE);
			}

			// The listener is reattached on every bind so that it captures this row's user; only
			// user-driven changes are forwarded, so the setProgress call above does not echo back
			// to AppController.
			holder.volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)  {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)  {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						AppController.getInstance().setMediaIdAttenuationFactor(user.getNickname(), progress, user.getMediaId());
					}
				} //onProgressChanged
			});

			holder.volume.setFocusable(false);

			// Rows with no media of any kind get the private-message and moderation controls.
			if(!user.isAppSharringEnabled() && !user.isMediaVoice() && !user.isTxEnabled() && !user.isMediaVoiceRequest())
			{
				// The private-message button never appears on the local user's own row.
				if(user.hasPrivateMessage() && !user.getNickname().equalsIgnoreCase(AppController.getInstance().getAppSettings().getUserInfo().getNick())) {

					holder.btnPrivateMessage.setVisibility(View.VISIBLE);
					holder.btnPrivateMessage.setColorFilter(AppController.getColor(getActivity(), R.color.editTextHintColorLight));
					holder.btnPrivateMessage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((VideoActivityInterface) getActivity()).showPrivateMessage(user.getNickname(), false);
						}
					});

					if (user.hasUnreadPrivateMessage()) {
						holder.badgePrivateMessage.setVisibility(View.VISIBLE);
					}
				}

				// The options menu is offered only to the owner, a call, or an operator.
				if(AppController.getInstance().isIAmOperator() || AppController.getInstance().isMyChannelOrCall()){
					holder.btnOptions.setVisibility(View.VISIBLE);

					holder.btnOptions.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The menu is built on each tap, so its items reflect the user's state
							// at that moment. Item ids 1 to 6 match the cases of the switch below.
							PopupMenu popupMenu = new PopupMenu(getActivity(), v);
							popupMenu. setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									switch (item.getItemId()){
										case 1:

											if(AppController.getInstance().hasMediaVoiceUser()){
												AppController.getInstance().setMediaTx(user.getNickname(), true, false);
											}else{
												AppController.getInstance().setMediaTx(user.getNickname(), true, true);
											}

											break;
										case 2:

											if(AppController.getInstance().isMediaVoiceUser(user.getNickname())){
												AppController.getInstance().setMediaTx(user.getNickname(), false, true);
											}else{
												AppController.getInstance().setMediaTx(user.getNickname(), false, false);
											}

											break;
										case 3:
											// Sends channel mode "+o" for this nickname; case 4
											// sends "-o".
											AppController.getInstance().setChannelMode("+o",
													AppController.getInstance().getChannel(),
													user.getNickname());

											break;
										case 4:
											AppController.getInstance().setChannelMode("-o",
													AppController.getInstance().getChannel(),
													user.getNickname());

											break;
                                        case 5:
                                            parentActivity.requestKick(user.getNickname(), "");
                                            break;

                                        case 6:
                                            AppController.getInstance().requestBanChannelUser(user.getNickname());
                                            // The ban request is followed by the same kick request
                                            // that case 5 sends.
                                            parentActivity.requestKick(user.getNickname(), "");
                                            break;
									}
									// Returns false for every item, including the ones it handled.
									return false;
								}
							});



							// Exactly one of the two collaboration items is added, depending on
							// whether the user already has media.
							if(!AppController.getInstance().isMediaUser(user.getNickname())) {
								popupMenu.getMenu().add(0, 1, 1, "Dar colaboração");
							}else{
								popupMenu.getMenu().add(0, 2, 1, "Remover colaboração");
							}

                            // On the local user's own row only the collaboration item is added.
                            if(!user.getNickname().equalsIgnoreCase(AppController.getInstance().getAppSettings().getUserInfo().getNick())) {

                                if(!AppController.getInstance().isOperator(user.getNickname())) {
                                    popupMenu.getMenu().add(0, 3, 1, "Promover administrador");
                                }else{
                                    popupMenu.getMenu().add(0, 4, 1, "Retirar administração");
                                }

                                popupMenu.getMenu().add(0, 5, 1, "Expulsar");

								popupMenu.getMenu().add(0, 6, 1, "Banir");
                            }



							popupMenu.show();

						}
					});
				}
			}



			// Badges are reset for recycled rows; owner takes precedence, so an owner who is also
			// an operator shows only the owner badge.
			holder.badgeOwner.setVisibility(View.GONE);
			holder.badgeAdmin.setVisibility(View.GONE);

			if(AppController.getInstance().isOwner(user.getNickname())){
				holder.badgeOwner.setVisibility(View.VISIBLE);
			}else if(AppController.getInstance().isOperator(user.getNickname())){
				holder.badgeAdmin.setVisibility(View.VISIBLE);
			}

            // The first user of each section carries the header. Its top margin is hidden at
            // position 0 so the list starts without a gap.
            if(user.hasHeader()){

                if(position == 0){
                    holder.headerMargin.setVisibility(View.GONE);
                }else{
                    holder.headerMargin.setVisibility(View.VISIBLE);
                }

                holder.headerTitle.setText(user.getHeaderTitle() );
                holder.header.setVisibility(View.VISIBLE);
                // A clickable header takes the touches that land on it, so tapping a section title
                // does not trigger the row's actions.
                holder.header.setClickable(true);

            }else{
                holder.header.setVisibility(View.GONE);
            }


			// Clears the image first so a recycled row does not keep showing the previous user's
			// avatar while the new one loads.
			holder.avatar.setImageURI(Uri.EMPTY);

			if(user.getNickname().equalsIgnoreCase(ALL_CAM_ID)){

                holder.avatar.setImageResource(R.drawable.ic_video_on_36dp);
                // 12 dp converted to pixels; at density 2.0 this gives 24 px of padding on each
                // side.
                int padding = (int) (12 * getResources().getDisplayMetrics().density);
                holder.avatar.setPadding(padding, padding, padding, padding);

                holder.name.setText(user.getName());
				holder.btnOptions.setVisibility(View.GONE);
				holder.badgeAdmin.setVisibility(View.GONE);
				holder.badgeOwner.setVisibility(View.GONE);
				holder.badgePrivateMessage.setVisibility(View.GONE);

				if(user.isActive()){
                    holder.baseView.setBackgroundColor(AppController.getColor(getContext(), R.color.cell_selected_bg));
				}else{
                    holder.baseView.setBackgroundColor(0x00FFFFFF);
				}


			}else{

                // Padding is reset because a recycled row may previously have shown the padded
                // all-cameras icon.
                holder.avatar.setPadding(0, 0, 0, 0);
                // The avatar thumbnail is looked up by the nickname with its bot suffix removed
                // and lowercased.
                holder.avatar.setImageURI(Uri.parse(AppController.getInstance()
                        .getAppSettings().getUserAvatarThumbUri(AppController.getInstance().removeBotSuffix(user.getNickname()).toLowerCase())));
            }

			// The name and the avatar share one rule: the all-cameras row and media rows change
			// the selection, all other rows open the profile. A user who only requests voice
			// therefore opens the profile here.
			holder.name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (user.getNickname().equalsIgnoreCase(ALL_CAM_ID))
						changeSelectedMedia(position, false, false);
					else if (user.isAppSharringEnabled() || user.isMediaVoice() || user.isTxEnabled())
						changeSelectedMedia(position, false, false);
					else
						parentActivity.showProfile(AppController.getInstance().removeBotSuffix(user.getNickname()));
				}
			});

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user.getNickname().equalsIgnoreCase(ALL_CAM_ID))
                        changeSelectedMedia(position, false, false);
                    else if (user.isAppSharringEnabled() || user.isMediaVoice() || user.isTxEnabled())
                        changeSelectedMedia(position, false, false);
                    else
                        parentActivity.showProfile(AppController.getInstance().removeBotSuffix(user.getNickname()));
                }
            });

			holder.avatar.setFocusable(false);
            return view;
        }
    }
}
