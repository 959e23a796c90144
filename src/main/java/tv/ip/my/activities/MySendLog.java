/*
 * Closes itself as soon as it is created, showing no screen.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.os.Bundle;

public class MySendLog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.finish();
	}
}
