package app.chat.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.call.audio.AppController;
import c.l.b.a;
import c.l.b.c0;
import c.l.b.l0;
import tv.ip.mano.R;

public class RoomAttachFragment extends ControllerFragment {
	private ClassesListFragment roomFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		if(AppController.debugEnabled)Log.d("RoomFragment", "onCreateView");
		
		// Inflate the layout for this fragment
	    View view = inflater.inflate(R.layout.fragment_room_att_channel, container, false);
		
	    c0 mgr = getActivity().getSupportFragmentManager();
		l0 trans = new a(mgr);
		trans.b(R.id.fragment_container, roomFragment);
		trans.f();
	    
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppController.debugEnabled)Log.d("RoomFragment", "onCreate");
		
		roomFragment = ClassesListFragment.newInstance(3);
	}
}
