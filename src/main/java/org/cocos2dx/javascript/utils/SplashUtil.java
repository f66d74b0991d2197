/*
 * Runs a startup flow that asks for consent and permissions for an activity, then reports its end
 * through a listener. show stores the activity, listener and flags in static fields, then either
 * opens the personal-information dialog or goes straight to the permission check. Agreeing, or a
 * refusal the listener allows, leads on to checkAndRequestPermissions, which either finishes at
 * once or asks the system for permissions. The host activity must forward
 * onRequestPermissionsResult here so the flow can reach OnFinish. Agreement is kept in shared
 * preferences so later launches skip the dialog, and a helper can end the app's processes.
 */
package org.cocos2dx.javascript.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.javascript.AgreementActivity;
import org.cocos2dx.javascript.PrivateActivity;
import org.cocos2dx.javascript.R;

public class SplashUtil
{
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
	 * carry any other code.
	 */
	private static final int REQUEST_PERMISSIONS_CODE = 100;

	/**
	 * The two boolean callbacks decide whether a refusal still lets the flow go on (true) or halts
	 * it (false); OnFinish marks the end of the flow.
	 */
	public interface Listener {
		boolean OnPrivacyReject();
		boolean OnPermissionReject();
		void OnFinish();
	}

	/**
	 * State shared by every static method and set by show, so show must run before the dialog,
	 * permission or result methods use it.
	 */
	private static Activity activity;
	private static boolean checkUserAgreement;
	private static boolean showPrivacy;
	/**
	 * Called directly with no null check, so it must be set whenever the dialog buttons or a
	 * permission result can reach it.
	 */
	private static Listener listener;
	/**
	 * Permissions found not granted by checkAndRequestPermissions; copied into the array handed to
	 * requestPermissions.
	 */
	private static List<String> mNeedRequestPMSList = new ArrayList<>();

	/**
	 * Skips the dialog and moves straight to the permission step when the stored flag says the
	 * user already agreed.
	 */
	private static void alertUserAgreement(){
		SharedPreferences sp = activity.getSharedPreferences("bd_userAgreementResult", Context.MODE_PRIVATE);
		boolean isAgree = sp.getBoolean("bd_userAgreementResult", false);
		if(isAgree)
		{
			checkAndRequestPermissions();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		TextView tv =new TextView(activity);
		tv.setText("个人信息保护指引");
		tv.setPadding(0,50,0,0);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setTextColor(Color.BLACK);
		builder.setCustomTitle(tv);

		TextView message = new TextView(activity);
		message.setMaxHeight(1000);
		String messageInfo = activity.getString(R.string.agree_content);
		SpannableString spannableString = new SpannableString(messageInfo);
		// Each link finds its span by searching the agree_content text, so the text must contain
		// both markers. The end index adds 2 to cover the two closing characters; for example, 《隐
		// at 10 and 策》 at 15 give the span 10 to 17.
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				Intent intent = new Intent();
				intent.setClass(activity, PrivateActivity.class);
				activity.startActivity(intent);
			}
		}, messageInfo.indexOf("《隐"), messageInfo.indexOf("策》") + 2, 0);
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				Intent intent = new Intent();
				intent.setClass(activity, AgreementActivity.class);
				activity.startActivity(intent);
			}
		}, messageInfo.indexOf("《用"), messageInfo.indexOf("议》") + 2, 0);

		message.setPadding(70,70,70,70);
		message.setTextColor(Color.GRAY);
		message.setText(spannableString);
		// Without LinkMovementMethod the clickable spans would be drawn but would not react to
		// taps.
		message.setMovementMethod(LinkMovementMethod.getInstance());

		builder.setView(message);
		// The agreement is saved with apply before moving on, so the next launch skips the dialog.
		builder.setPositiveButton("同意", (dialog, which) -> {
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("bd_userAgreementResult", true);
			edit.apply();
			dialog.dismiss();
			checkAndRequestPermissions();
		});
		// A refusal continues only if the listener returns true; otherwise the dialog stays open.
		DialogInterface.OnClickListener onReject = (dialog, which) -> {
			if(listener.OnPrivacyReject()) {
				dialog.dismiss();
				checkAndRequestPermissions();
			}
		};
		builder.setNegativeButton("不同意", onReject);
		AlertDialog agreeAlert = builder.create();
		// Stops back presses and outside taps from closing the dialog without a choice.
		agreeAlert.setCancelable(false);
		agreeAlert.getWindow().setBackgroundDrawableResource(R.drawable.frame_bg_day2);
		agreeAlert.show();

		// The buttons exist only after show(), so the restyling below must follow it; width 0 with
		// equal weights splits the row evenly between the two buttons.
		Button agreeButton = agreeAlert.getButton(DialogInterface.BUTTON_POSITIVE);
		Button rejectButton = agreeAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)agreeButton.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(30, 20, 30, 40);
		layoutParams.width = 0;
		layoutParams.height = 120;
		layoutParams.weight = 500;
		LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)rejectButton.getLayoutParams();
		layoutParams2.gravity = Gravity.CENTER;
		layoutParams2.setMargins(30, 20, 30, 40);
		layoutParams2.width = 0;
		layoutParams2.height = 120;
		layoutParams2.weight = 500;

		agreeButton.setLayoutParams(layoutParams);
		rejectButton.setLayoutParams(layoutParams2);
		rejectButton.setTextColor(Color.BLACK);
		agreeButton.setTextColor(Color.BLACK);
		rejectButton.setBackgroundResource(R.drawable.frame_bg_day2);
		// An AlertDialog button dismisses the dialog after its listener; this one must not.
		rejectButton.setOnClickListener(v -> onReject.onClick(agreeAlert, DialogInterface.BUTTON_NEGATIVE));
		agreeButton.setBackgroundResource(R.drawable.frame_bg_day);

		agreeAlert.getWindow().setAttributes(agreeAlert.getWindow().getAttributes());
		agreeAlert.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// Whenever the system bars reappear, the full-screen flags are applied again so the dialog
		// stays immersive.
		agreeAlert.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility){
				agreeAlert.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			}
		});
	}

	/**
	 * With checkUserAgreement false the permission step is skipped and the flow finishes at once.
	 * Otherwise it gathers the denied permissions, with phone state checked only below API 29, and
	 * asks the system for them; the answer arrives through onRequestPermissionsResult.
	 */
	private static void checkAndRequestPermissions(){
		if (!checkUserAgreement){
			finish();
			return;
		}

		mNeedRequestPMSList.clear();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				mNeedRequestPMSList.add(Manifest.permission.READ_PHONE_STATE);
			}
		}

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			mNeedRequestPMSList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			mNeedRequestPMSList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		// With nothing to ask for, no system callback will come, so the flow has to end here.
		if (mNeedRequestPMSList.size() == 0)
			finish();
		else {
			String[] permissions = new String[mNeedRequestPMSList.size()];
			mNeedRequestPMSList.toArray(permissions);
			ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS_CODE);
		}
	}

	/**
	 * The activity must call this with its own result. The flow finishes if phone state is granted
	 * (always counted as granted from API 29) or the listener accepts the refusal; otherwise it
	 * stops without calling OnFinish. Storage and location results do not change the outcome.
	 */
	public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == REQUEST_PERMISSIONS_CODE) {
			if (hasNecessaryPMSGranted() || listener.OnPermissionReject()) {
				finish();
			}
		}
	}
	
	private static void finish() {
		listener.OnFinish();
	}

	//Kill Process
	public static void exitGameProcess(Context context) {
		// Finishes the activity if one was passed, kills every process named after the package,
		// then exits the VM. Any exception is swallowed, so the call can simply return.
		try {
			List<Integer> pidList = getGameProcessId(context);
			if (context instanceof Activity) {
				Activity act = (Activity) context;
				if (!act.isFinishing()) {
					act.finish();
				}
			}
			for (int pid: pidList) {
				if (pid != 0) {
					android.os.Process.killProcess(pid);
				}
			}
			System.exit(0);
		}catch (Exception e){
		}
	}

	/**
	 * Matches process names exactly, so a process whose name adds a suffix to the package name is
	 * not included; returns an empty list when the system reports no processes.
	 */
	private static List<Integer> getGameProcessId(Context context) {
		List<Integer> gamePid = new ArrayList<>();
		String gamePackageName = context.getPackageName();
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = getRunningAppProcessInfos(context);
		if (iterator == null) {
			return gamePid;
		}
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo next = iterator.next();
			if (next.processName.equals(gamePackageName)) {
				gamePid.add(next.pid);
			}
		}
		return gamePid;
	}

	/**
	 * Returns null, not an empty iterator, when the list is null or empty; getGameProcessId treats
	 * null as no processes.
	 */
	private static Iterator<ActivityManager.RunningAppProcessInfo> getRunningAppProcessInfos(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
		if (appProcessList == null || appProcessList.isEmpty()) {
			return null;
		}
		return appProcessList.iterator();
	}

	/**
	 * Reads the same stored flag the dialog writes; a null argument falls back to the activity
	 * saved by show, so in that case show must have run first.
	 */
	public static boolean isAgreenment(Activity context) {
		if(context == null)
			context = activity;
		SharedPreferences sp = context.getSharedPreferences("bd_userAgreementResult", Context.MODE_PRIVATE);
		return sp.getBoolean("bd_userAgreementResult", false);
	}

	/**
	 * Same as the four-argument form with checkUserAgreement set to true.
	 */
	public static void show(Activity activity, boolean showPrivacy, Listener listener) {
		show(activity, showPrivacy, listener, true);
	}

	/**
	 * Each call overwrites the shared static state, so only the latest activity and listener get
	 * callbacks; showPrivacy false goes straight to the permission step.
	 */
	public static void show(Activity activity, boolean showPrivacy, Listener listener, boolean checkUserAgreement) {
		SplashUtil.activity = activity;
		SplashUtil.showPrivacy = showPrivacy;
		SplashUtil.listener = listener;
		SplashUtil.checkUserAgreement = checkUserAgreement;
		if (showPrivacy) {
			alertUserAgreement();
		} else {
			checkAndRequestPermissions();
		}
	}

	/**
	 * Only READ_PHONE_STATE counts as necessary, and only below API 29; from API 29 on this always
	 * returns true.
	 */
	private static boolean hasNecessaryPMSGranted() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		return true;
	}
}
