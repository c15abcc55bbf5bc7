/*
 * Wraps each subclass layout inside a shared base layout that holds a title bar, a left button and
 * a drawer. The title type chosen at setContentView decides whether the button opens the drawer,
 * goes back, or is hidden. The single-argument setContentView defaults to MENU, while OWN skips
 * the base layout entirely. setTitle and closeDrawLayout act on views created by that base layout.
 */
package com.talraro.unitelavie.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talraro.unitelavie.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BaseActivity extends AppCompatActivity {

	protected static final int MENU = 0;
	protected static final int BACK = 1;
	protected static final int ONLY_TITLE = 2;
	protected static final int OWN = 3;

	/**
	 * Assigned only on the base-layout path; it stays null for OWN, which is why closeDrawLayout
	 * checks it.
	 */
	protected DrawerLayout mDrawerLayout;

	@Override
	public void setContentView(int layoutResID) {
		setContentView(layoutResID, MENU);
	}

	/**
	 * The annotation only lets lint restrict arguments at compile time; at runtime, any unlisted
	 * int takes the same path as OWN.
	 */
	@IntDef({MENU,BACK,ONLY_TITLE,OWN})
	@Retention(RetentionPolicy.SOURCE)
	public @interface TitleType{}
	public void setContentView(int layoutResID, @TitleType int titleType) {
		if (titleType == MENU || titleType == BACK || titleType == ONLY_TITLE) {
			super.setContentView(R.layout.activity_base);
			LinearLayout linearLayout = findViewById(R.id.activity_base_parentLL);
			// attachToRoot is true, so the subclass layout is added as a child of the base
			// container.
			getLayoutInflater().inflate(layoutResID, linearLayout, true);

			mDrawerLayout = findViewById(R.id.activity_base_drawerLayout);
			ImageView button = findViewById(R.id.activity_base_menu);
			// A transparent scrim means the content behind an open drawer is not dimmed.
			mDrawerLayout.setScrimColor(Color.TRANSPARENT);
			if (titleType == MENU) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				button.setOnClickListener(view -> mDrawerLayout.open());
			} else if (titleType == BACK){
				// Locked closed, so a swipe cannot open the drawer on back-style or title-only
				// screens.
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				button.setImageResource(R.mipmap.icon_back);
				button.setOnClickListener(view -> finish());
			} else {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				button.setVisibility(View.GONE);
			}
		} else {
			super.setContentView(layoutResID);
		}
	}

	/**
	 * Calls with a String resolve to this overload rather than Activity's CharSequence one; it
	 * needs activity_base_title to exist in the current content view.
	 */
	public void setTitle(String title) {
		TextView textView = findViewById(R.id.activity_base_title);
		textView.setText(title);
	}
	
	/**
	 * This is safe to call from any subclass, because it does nothing when no drawer was created.
	 */
	public void closeDrawLayout() {
		if (mDrawerLayout != null) {
			mDrawerLayout.close();
		}
	}
}
