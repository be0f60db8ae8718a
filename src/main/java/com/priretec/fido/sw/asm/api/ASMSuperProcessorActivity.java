/*
 * Base Activity that hides the title and applies status-bar and navigation-bar colours and
 * light-icon flags from OnePassManager settings in onCreate, logging at entry and exit. It also
 * provides a finish helper, a resource lookup by type and name, and a foreground check that
 * chooses between the running-task API and the running-process list by SDK level. Lifecycle
 * overrides only call through to Activity.
 */
package com.priretec.fido.sw.asm.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.priretec.fido.v.u.DataBlock;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.OnePassManager;
import com.dalleria.oms.auth.command.RegisterCmdResp;

import java.util.List;

public class ASMSuperProcessorActivity extends Activity {
	private static final String CLASS_NAME = "ASMSuperProcessorActivity";
	private boolean mIsBackground = false;
	/**
	 * Public so other code can read and set it; cleared each time onCreate runs.
	 */
	public boolean isProcessing;
	private int mPermissionRequestCode = 0;
	private static final int REQUEST_PERMISSIONS = 1;

	@Override
	@SuppressLint({"ResourceAsColor"})
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnePassLogger.d(CLASS_NAME, RegisterCmdResp.decryptString(""), DataBlock.decodeString(""));
		this.isProcessing = false;
		// Must precede any setContentView, or Android throws; it comes before a subclass adds
		// content after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		OnePassManager.ChangeStatusBarColor(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A positive value is used as a colour resource id, -1 picks a colour resource found
			// by name through getResourceId, and any other value leaves the system colour;
			// setNavigationBarColor needs API 21, hence the enclosing check.
			if (OnePassManager.GetNavigationBarColor() > 0) {
				getWindow().setNavigationBarColor(
						getResources().getColor(OnePassManager.GetNavigationBarColor()));
			} else if (OnePassManager.GetNavigationBarColor() == -1) {
				getWindow().setNavigationBarColor(getResources().getColor(
						getResourceId(RegisterCmdResp.decryptString(""), DataBlock.decodeString(""))));
			}
		}
		// The light navigation bar takes effect only on API 27 and up, inside
		// setLightNavigationBar.
		if (OnePassManager.IsLightNavigationBar()) {
			setLightNavigationBar();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			OnePassLogger.i(CLASS_NAME, RegisterCmdResp.decryptString(""), new StringBuilder()
					.insert(0, DataBlock.decodeString(""))
					.append(OnePassManager.GetLightStatusBar()).toString());

			// setSystemUiVisibility replaces the whole flag set, so this runs only when
			// setLightNavigationBar has not already set its combined flags, which it would
			// otherwise overwrite.
			if ((OnePassManager.GetLightStatusBar()) && (!OnePassManager.IsLightNavigationBar())) {
				// light status bar icons
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		OnePassLogger.d(CLASS_NAME, RegisterCmdResp.decryptString(""), DataBlock.decodeString(""));
	}

	private boolean isAppIsInBackground(Context context) {
		OnePassLogger.d(CLASS_NAME, RegisterCmdResp.decryptString(""), DataBlock.decodeString(""));
		boolean isInBackground = false;

		ActivityManager am = (ActivityManager) context.getSystemService(RegisterCmdResp.decryptString(""));
		// Up to API 20 it compares the package of the single top task with this app's package.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			// Assumes at least one running task; an empty list throws IndexOutOfBoundsException.
			String topActivityPackageName = taskInfo.get(0).topActivity.getPackageName();
			if (!topActivityPackageName.equals(context.getPackageName())) {
				isInBackground = true;
			}
		} else {
			// in background unless a foreground process lists this package
			isInBackground = true;
			// From API 21, any process of importance FOREGROUND whose pkgList holds this package
			// clears the flag; break leaves only the inner loop, so later processes are still
			// scanned, though the result stays false.
			List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					String[] activeProcesses = appProcess.pkgList;
					String[] packageNames;
					int packageCount = (packageNames = activeProcesses).length;
					for (int i = 0; i < packageCount; i++) {
						String activeProcess = packageNames[i];
						if (activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
							break;
						}
					}
				}
			}
		}
		OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), RegisterCmdResp.decryptString(""));

		return isInBackground;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Empty hook for subclasses; nothing in this class calls it.
	 */
	public void onFinish() {
	}

	/**
	 * The isBackground argument only appears in the log; finish is called in every case.
	 */
	public void doFinish(boolean isBackground) {
		OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), RegisterCmdResp.decryptString(""));
		OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), new StringBuilder()
				.insert(0, RegisterCmdResp.decryptString(""))
				.append(isBackground).toString());

		finish();
		OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), RegisterCmdResp.decryptString(""));
	}

	private void setLightNavigationBar() {
		View decorView = getWindow().getDecorView();
		getWindow();
		// Flags change only on API 27 and up, choosing between two values by GetLightStatusBar;
		// earlier versions keep the current bar appearance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			if (OnePassManager.GetLightStatusBar()) {
				decorView.setSystemUiVisibility(-2147475440);
			} else {
				decorView.setSystemUiVisibility(-2147483632);
			}
		}
	}

	/**
	 * Reorders the arguments for getIdentifier, which takes name, type, package; it returns 0 when
	 * no resource matches, and passing 0 to getColor throws Resources.NotFoundException.
	 */
	public int getResourceId(String resType, String name) {
		return getResources().getIdentifier(name, resType, getPackageName());
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Logs the request code before delegating unchanged to Activity.
		OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), RegisterCmdResp.decryptString(""));
		OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), new StringBuilder().insert(0, RegisterCmdResp.decryptString("")).append(requestCode).toString());
		OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), RegisterCmdResp.decryptString(""));
		super.startActivityForResult(intent, requestCode);
	}
}
