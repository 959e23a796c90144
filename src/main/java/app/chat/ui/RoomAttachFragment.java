/*
 * Hosts a ClassesListFragment, created with argument 3, inside this fragment's container, adding
 * it through the activity's fragment manager under a fixed tag. onCreate runs before onCreateView
 * and reuses any fragment already registered under that tag, so a recreated screen does not add a
 * second copy.
 */
package app.chat.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.call.audio.AppController;
import tv.ip.mano.R;

public class RoomAttachFragment extends ControllerFragment {
	private static final String ROOM_FRAGMENT_TAG = "RoomAttachFragment.roomFragment";
	private ClassesListFragment roomFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		if(AppController.DEBUG)Log.d("RoomFragment", "onCreateView");
		
		// Inflate the layout for this fragment
	    View view = inflater.inflate(R.layout.fragment_room_att_channel, container, false);
		
	    androidx.fragment.app.FragmentManager mgr = getActivity().getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction trans = mgr.beginTransaction();
		// Adds the fragment only when it is not yet added, so repeated view creation does not add
		// it twice.
		if (!roomFragment.isAdded()) {
			trans.add(R.id.fragment_container, roomFragment, ROOM_FRAGMENT_TAG);
			trans.commitAllowingStateLoss();
		}
	    
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppController.DEBUG)Log.d("RoomFragment", "onCreate");
		
		androidx.fragment.app.Fragment existing = getActivity().getSupportFragmentManager().findFragmentByTag(ROOM_FRAGMENT_TAG);
		if (existing instanceof ClassesListFragment) {
			roomFragment = (ClassesListFragment) existing;
		} else {
			roomFragment = ClassesListFragment.newInstance(3);
		}
	}
}
