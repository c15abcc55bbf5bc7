/*
 * Keeps a newest-first list of weak references to the app's activities and offers lookup,
 * finishing and full exit on top of it. The nested lifecycle callback adds each activity when it
 * is created and removes it when it is destroyed. On each start it checks whether the background
 * service is running; if not, any activity other than StartupActivity sends a forced projection
 * stop, finishes all tracked activities and reopens StartupActivity. Most walks over the list run
 * from the oldest entry to the newest and drop references whose activity has been collected.
 */
package com.talraro.unitelavie.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talraro.unitelavie.activity.DeviceListActivity;
import com.talraro.unitelavie.activity.MainActivity;
import com.talraro.unitelavie.activity.PerformShareActivity;
import com.talraro.unitelavie.activity.StartupActivity;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.service.common.EventBusType;
import com.talraro.unitelavie.service.common.ProjectionEventType;
import com.talraro.unitelavie.service.common.models.EventBusArgs;
import com.talraro.unitelavie.service.common.models.ProjectionRequest;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.service.core.brokers.GroupBroker;
import com.talraro.unitelavie.service.core.brokers.MachineBroker;
import com.talraro.unitelavie.utils.DeviceUtils;
import com.talraro.unitelavie.utils.LogcatHelper;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

public class FinishActivityManager {
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile FinishActivityManager sFinishActivityManager;
	/**
	 * The head holds the most recently created activity because entries are pushed at the front;
	 * weak references let activities be collected even while an entry for them remains.
	 */
	public final LinkedList<WeakReference<Activity>> mActivityStack = new LinkedList<>();

	private FinishActivityManager() {
	}

	public static FinishActivityManager getInstance() {
		if (sFinishActivityManager == null) {
			synchronized (FinishActivityManager.class) {
				if (sFinishActivityManager == null) {
					sFinishActivityManager = new FinishActivityManager();
				}
			}
		}

		return sFinishActivityManager;
	}

	public void addActivity(Activity activity) {
		mActivityStack.push(new WeakReference<>(activity));
	}

	/**
	 * Returns the most recently created tracked activity, not necessarily the visible one, or null
	 * for an empty list or a collected head; it does not look past a collected head.
	 */
	public Activity currentActivity() {
		if (!mActivityStack.isEmpty()) {
			WeakReference<Activity> ref = mActivityStack.peek();
			if (ref != null) {
				return ref.get();
			}
		}

		return null;
	}

	/**
	 * Falls back to an empty string when there is no current activity, so callers get no exception
	 * but also no text.
	 */
	public String getString(int resId) {
		Activity activity = currentActivity();
		if (activity != null) {
			return activity.getString(resId);
		}

		return "";
	}

	/**
	 * Returns the oldest live activity of exactly this class; subclasses do not match because the
	 * Class objects are compared with equals.
	 */
	public Activity getActivity(Class<?> activityClass) {
		// Walking backwards means removing a collected entry by index never skips the element that
		// follows it.
		for (int i = mActivityStack.size() - 1; i >= 0; --i) {
			WeakReference<Activity> ref = mActivityStack.get(i);
			Activity activity = ref.get();
			if (activity == null) {
				mActivityStack.remove(i);
			} else {
				if (activity.getClass().equals(activityClass)) {
					return activity;
				}
			}
		}

		return null;
	}

	/**
	 * Finishes the tracked activity identical to the argument but leaves its entry in place; the
	 * entry is removed later, when onActivityDestroyed calls removeActivity.
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			for (int i = mActivityStack.size() - 1; i >= 0; --i) {
				WeakReference<Activity> ref = mActivityStack.get(i);
				Activity itrActivity = ref.get();

				if (itrActivity == null) {
					mActivityStack.remove(i);
				} else {
					if (itrActivity == activity) {
						itrActivity.finish();
					}
				}
			}
		}
	}

	/**
	 * Stops at the first identical entry; collected entries passed on the way are dropped.
	 */
	public void removeActivity(Activity activity) {
		if (activity != null) {
			for (int i = mActivityStack.size() - 1; i >= 0; --i) {
				WeakReference<Activity> ref = mActivityStack.get(i);
				Activity itrActivity = ref.get();

				if (itrActivity == null) {
					mActivityStack.remove(i);
				} else {
					if (itrActivity == activity) {

						mActivityStack.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Finishes every live activity of exactly this class, not just one, and leaves their entries
	 * for removeActivity.
	 */
	public void finishActivity(Class<?> activityClass) {
		for (int i = mActivityStack.size() - 1; i >= 0; --i) {
			WeakReference<Activity> ref = mActivityStack.get(i);
			Activity itrActivity = ref.get();

			if (itrActivity == null) {
				mActivityStack.remove(i);
			} else {
				if (itrActivity.getClass().equals(activityClass)) {
					itrActivity.finish();
				}
			}
		}
	}

	// 除了指定的一个activity，结束其它所有ACTIVITY
	public void finishAllActivityExceptSpecifiedOne(Activity toCompare) {
		// Matching is by class, so other instances of the class of toCompare survive too; finished
		// ones are removed at once. toCompare must be non-null, because getClass is called on it.
		for (int i = mActivityStack.size() - 1; i >= 0; --i) {
			WeakReference<Activity> ref = mActivityStack.get(i);
			Activity itrActivity = ref.get();

			if (itrActivity == null) {
				mActivityStack.remove(i);
			} else if (itrActivity.getClass() != toCompare.getClass()) {
				itrActivity.finish();
				mActivityStack.remove(i);
			}
		}
	}

	/**
	 * Nothing is removed inside the loop, so the for-each iteration is allowed; the list is
	 * cleared only after every live activity has been asked to finish.
	 */
	public void finishAllActivity() {
		for (WeakReference<Activity> ref : mActivityStack) {
			Activity activity = ref.get();
			if (activity != null) {
				activity.finish();
			}
		}

		mActivityStack.clear();
	}

	public void exitApp() {
		// 释放各个Broker
		AppSettingBroker.getInstance().setOnEventListener(null);
		GroupBroker.getInstance().setOnEventListener(null);
		MachineBroker.getInstance().setOnEventListener(null);

		AppSettingBroker.getInstance().release();
		GroupBroker.getInstance().release();
		MachineBroker.getInstance().release();

		LogcatHelper.getInstance().stop();

		// finishAffinity closes the current task even for activities missing from the list;
		// finishAllActivity then finishes the tracked ones and empties it.
		Activity activity = currentActivity();
		if (activity != null) {
			activity.finishAffinity();
		}
		finishAllActivity();
		System.exit(0);//正常退出App

		android.os.Process.killProcess(android.os.Process.myPid()); //正常退出App
	}

	public static class UniteLAVIELifecycleCallback implements Application.ActivityLifecycleCallbacks {
		private static final String TAG = "UniteLAVIELifecycleCallback";

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			FinishActivityManager.getInstance().addActivity(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			boolean bServiceStarted = DeviceUtils.isServiceRunning(activity, "com.talraro.unitelavie.service.LAVIEService");
			Log.i(TAG, "serviceRunning is: " + bServiceStarted);
			if (!bServiceStarted) {
				// StartupActivity is exempt; otherwise starting it below would run this branch
				// again while the service is still down.
				if (!(activity instanceof StartupActivity)) {
					//强制停止分享
					ProjectionRequest request = new ProjectionRequest();
					request.setType(ProjectionEventType.STOP_FORCE);
					EventBus.getDefault().post(new EventBusArgs(EventBusType.PROJECTION_REQUEST, request));

					// The list is emptied before StartupActivity is started, so the new activity
					// is pushed onto an empty list.
					FinishActivityManager.getInstance().finishAllActivity();
					activity.startActivity(new Intent(activity, StartupActivity.class));
					ResidentNotificationHelper.getInstance().clearAllNotification(activity);
				}
			} else {
				if ((activity instanceof PerformShareActivity))
					ResidentNotificationHelper.getInstance().clearProjectionNotification
							(activity);

				// Starting MainActivity or DeviceListActivity finishes every tracked activity of
				// another class, leaving only instances of the started class.
				if (activity instanceof MainActivity || activity instanceof DeviceListActivity) {
					// finish所有Activity除了当前这一类
					FinishActivityManager.getInstance().finishAllActivityExceptSpecifiedOne(activity);
				}
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// 分享界面进入后台
			if (activity instanceof PerformShareActivity && !activity.isFinishing()) {
				// The isFinishing check skips a share screen that is closing, so the notification
				// is built only when the screen stays alive in the background.
				ResidentNotificationHelper.getInstance().buildProjectionNotification(activity);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Runs for every destroyed activity, including those already removed by the finish-all
			// methods; for them it simply finds no match.
			FinishActivityManager.getInstance().removeActivity(activity);

			// 分享退出
			if (activity instanceof PerformShareActivity) {
				ProjectionManager.getInstance().clearProjectionRequest();
				ResidentNotificationHelper.getInstance().clearProjectionNotification(activity);
			}
		}
	}
}
