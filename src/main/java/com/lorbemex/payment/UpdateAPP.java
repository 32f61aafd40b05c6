/*
 * Asks a version service whether a newer build of the app exists and, if so, lets the user start
 * downloading it. doCheckVersion shows a progress dialog, sends the WebView user agent and network
 * operator as request headers through Tools.HttpRequest, and on error code 0 stores the apk URL
 * and shows a confirm dialog. That dialog's OK button calls doUpdateApp, which hands the URL to
 * UpdateAPK. The activity and apk URL are kept in static fields so the static doUpdateApp can use
 * them, which means doCheckVersion must have run first.
 */
package com.lorbemex.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public class UpdateAPP {
	private static final String TAG = "UpdateAPP"; 

	static Activity myAPP;
	private static String dLApkUrl;
	
	protected static UpdateAPK updateapk;
	protected ProgressDialog progress_dg;
	
	/**
	 * Returns true once the service answers error code 0 with an apk URL; a failed request or a
	 * reply without Error or code leaves it false.
	 */
	public boolean doCheckVersion(Activity app,String appId, int version){
		boolean result = false;
		myAPP = app;
		
		// Posted to the UI thread; closeProgress later posts its dismiss to the same queue, so the
		// dialog exists before it is dismissed.
		myAPP.runOnUiThread(new Runnable() {
			public void run() {
				progress_dg= new ProgressDialog(myAPP);
				progress_dg.setMessage("檢查更新中");
				progress_dg.setCancelable(false);
				progress_dg.show();
			}
		});
		
		// Called off the UI thread: the WebView is made on the UI thread, the network call runs here.
		FutureTask<String> userAgent = new FutureTask<String>(new Callable<String>() {
			public String call() {
				return new WebView(myAPP).getSettings().getUserAgentString();
			}
		});
		myAPP.runOnUiThread(userAgent);
		TelephonyManager telephonyManager =(TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		Map<String, String> ExtraHeader=new HashMap<String, String>();
		// getNetworkOperator gives the operator's numeric code, which is sent as the UJET-IMSI
		// header.
		ExtraHeader.put("UJET-IMSI", telephonyManager.getNetworkOperator());
		
		try{
			// get() waits until the UI thread has run the user-agent task, so calling
			// doCheckVersion on the UI thread would block forever.
			ExtraHeader.put("USER-AGENT", userAgent.get());
			String checkResult = Tools.HttpRequest("http://pay.example/application/version/" + appId
					+ "/" + version, "GET", ExtraHeader);
			Log.i(TAG, "checkResult: " + checkResult);

			JSONObject jsonResult = new JSONObject(checkResult);
			if (jsonResult.getJSONObject("Error").getInt("code") == 0) { //有新版本
				
				dLApkUrl = jsonResult.getString("apkUrl");
				result = true;
				final String message = jsonResult.getString("message");
				myAPP.runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(myAPP)
						.setTitle(message)
						.setCancelable(false)
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {					
							public void onClick(DialogInterface dialog, int which) {
								doUpdateApp();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								closeProgress();
							}
						})
						.show();
					}
				});
			}else{				
				showMsg("已是最新版本");
				result = false;
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs after both the success and the failure path, so the progress dialog is dismissed
		// while the update dialog stays open.
		closeProgress();
		return result;
	}
	
	public static void doUpdateApp(){
		// A null URL, which is what a check that never ran leaves, or one shorter than five
		// characters shows a toast instead.
		if(dLApkUrl !=null && dLApkUrl.length() >= 5){
			// Replaces any earlier downloader in the static field; the constructor starts the
			// download immediately.
			updateapk = new UpdateAPK(dLApkUrl,myAPP);
		}else{
			Toast.makeText(myAPP, "無效的連結路徑", Toast.LENGTH_LONG).show();	
		}
	}
	
	private void closeProgress(){
		myAPP.runOnUiThread(new Runnable() {
			public void run() {
				if(progress_dg!=null)progress_dg.dismiss();
			}
		});
	}
	
	private void showMsg(final String msg){
		myAPP.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(myAPP, msg, Toast.LENGTH_LONG).show();	
			}
		});
	}
}
