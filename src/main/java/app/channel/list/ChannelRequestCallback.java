/*
 * Base callback whose methods throw NullPointerException unless a subclass overrides them.
 */
package app.channel.list;

public class ChannelRequestCallback {

	public void onResponse(ChannelRequest request, String payload) {
		throw null;
	}

	public void onFailure() {
		throw null;
	}

}
