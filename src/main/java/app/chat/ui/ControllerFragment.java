package app.chat.ui;

import android.os.Bundle;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import c.l.b.m;

public class ControllerFragment extends m {
	
	public AppController controller;
	public EmptyCallbackListener listener;
	
	@Override
	public void G0(Bundle savedInstanceState) {
		super.G0(savedInstanceState);
		controller = AppController.instance;
        listener = createListener();
	}
	
	@Override
	public void a1() {
        // flag the lifecycle call as handled
        G = true;
		controller.registerListener(listener);
	}
	
	@Override
	public void f1() {
        // flag the lifecycle call as handled
        G = true;
		controller.unregisterListener(listener);
	}
	
	public EmptyCallbackListener createListener() {
		return new EmptyCallbackListener() {
			
		};
	}
}
