/*
 * Shows the app version and opens three web pages in an external viewer when their rows are
 * tapped. It uses BaseActivity's default menu-style frame, and every link goes through one helper
 * that starts a view intent and swallows any failure.
 */
package com.talraro.unitelavie.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.utils.DeviceUtils;

public class AboutUsActivity extends BaseActivity {

	private static final String TAG = "AboutUsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The single-argument call goes through BaseActivity with the MENU type, which builds the
		// title bar, so setTitle must come after it.
		setContentView(R.layout.activity_about_us);
		setTitle(getString(R.string.menu_about_app));

		TextView versionTextView = findViewById(R.id.activity_about_us_version);
		String versionName = DeviceUtils.getAppVersionName(this);
		// The version name is appended directly to the label text, with no separator added here.
		versionTextView.setText(getString(R.string.version) + versionName);

		findViewById(R.id.activity_about_us_help).setOnClickListener(view -> openByGoogle("https://www.vendor.example/guide/inisettings.html"));
		findViewById(R.id.activity_about_us_rule).setOnClickListener(view -> openByGoogle("https://www.vendor.example/guide/eula.html"));
		findViewById(R.id.activity_about_us_policy).setOnClickListener(view -> openByGoogle("https://www.vendor.example/guide/privacypolicy.html"));
	}

	/**
	 * Starts an ACTION_VIEW intent for the URL; if starting fails, for example because no app can
	 * handle it, the exception is only logged and the tap does nothing.
	 */
	private void openByGoogle(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception exception) {
			Log.i(TAG, "Exception is: " + exception);
		}
	}
}
