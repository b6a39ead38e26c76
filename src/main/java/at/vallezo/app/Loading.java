package at.vallezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity, also opened by a tapped reminder. Shows the loading screen and hands over to
 * ValleZoMain.
 */
public class Loading extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		startActivity(new Intent(this, ValleZoMain.class));
		finish();
	}
}
