/*
 * Keeps a listener registered with the shared AppController only while the fragment is resumed.
 * onCreate builds the listener once, and onResume and onPause add and remove that same object.
 */
package app.chat.ui;

import android.os.Bundle;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import androidx.fragment.app.Fragment;

public class ControllerFragment extends Fragment {
	
	public AppController controller;
	public EmptyCallbackListener listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = AppController.instance;
        listener = createListener();
	}
	
	@Override
	public void onPause() {
        // flag the lifecycle call as handled
        super.onPause();
		controller.unregisterListener(listener);
	}
	
	@Override
	public void onResume() {
        // flag the lifecycle call as handled
        super.onResume();
		controller.registerListener(listener);
	}
	
	/**
	 * Called once from onCreate. The default anonymous listener overrides nothing, and subclasses
	 * can override this method to supply their own callbacks.
	 */
	public EmptyCallbackListener createListener() {
		return new EmptyCallbackListener() {
			
		};
	}
}
