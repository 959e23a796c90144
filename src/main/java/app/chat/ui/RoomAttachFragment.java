package app.chat.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.call.audio.AppController;
import tv.ip.mano.R;

public class RoomAttachFragment extends ControllerFragment {
	private ClassesListFragment roomFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		if(AppController.DEBUG)Log.d("RoomFragment", "onCreateView");
		
		// Inflate the layout for this fragment
	    View view = inflater.inflate(R.layout.fragment_room_att_channel, container, false);
		
	    androidx.fragment.app.FragmentManager mgr = getActivity().getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction trans = mgr.beginTransaction();
		trans.add(R.id.fragment_container, roomFragment);
		trans.commitAllowingStateLoss();
	    
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppController.DEBUG)Log.d("RoomFragment", "onCreate");
		
		roomFragment = ClassesListFragment.newInstance(3);
	}
}
