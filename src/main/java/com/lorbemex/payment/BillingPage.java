/*
 * Runs one payment session, trying Google Play in-app billing first and falling back to a web
 * checkout loaded in a WebView. onCreate reads the account, app id and amount from the intent, and
 * startTransaction either fetches billing settings on a worker or posts MSG_NEW_TRANSACTION so
 * myPaymentThread creates an order and loads its page. Page script calls toJSObject to close or
 * buy an item, which runs through IabHelper, signature checks, a receipt post, a status check and
 * consumption. Sku-to-order mappings persist in preferences so unconsumed purchases finish on a
 * later launch, and results reach the BillingResult given to RegisterBilling.
 */
package com.lorbemex.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.twm.android.ssoutil.LoginData;
import com.twm.android.ssoutil.TWMAuth;
import com.twm.android.ssoutil.TWMAuthListener;
import com.lorbemex.util.IabHelper;
import com.lorbemex.util.IabResult;
import com.lorbemex.util.Inventory;
import com.lorbemex.util.Purchase;
import com.lorbemex.util.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingPage extends Activity {
    
    private static final String TAG = "BillingPage";
	private String versionName;
	private TWMAuth twmsso;
	/**
	 * Only read by onConfigurationChanged to decide whether to forward orientation changes to
	 * twmsso; the auth listener sets it back to false after a login completes or fails.
	 */
	private boolean flag = false;
	
	private boolean isWifi = true;
	/**
	 * Network operator code from TelephonyManager, sent to the checkout server as the UJET-IMSI
	 * header.
	 */
	private String mnc;
	/**
	 * Sent as the UJET-SUBNO header; stays empty until a successful login in UTwmAuthListener
	 * stores the subscriber id.
	 */
	private String userSubno = "";
	
	/**
	 * Message codes for myHandler: start the web checkout, restore in-app billing, or launch an
	 * in-app purchase with the product id in msg.obj.
	 */
	private static final int MSG_NEW_TRANSACTION = 1;
	private static final int MSG_RESTORE_TRANSACTION = MSG_NEW_TRANSACTION + 1;
	private static final int MSG_IAB_PURCHASE= MSG_RESTORE_TRANSACTION + 1;
	
	/**
	 * Static so static helpers such as getTXIDStatus and showMsg can reach the WebView, dialog and
	 * activity; each onCreate overwrites them with the newest instance.
	 */
	private static WebView myWebView;
	static Activity application;
	static ProgressDialog progressDialog;
	private LinearLayout PageLayout;
	
	public static final String ACCOUNT = "account";
	public static final String APPID = "appId";
	public static final String AMOUNT = "amount";
	private static String account;
	private static String appId;
	private static int amount;
	public static JSONArray MyItemList;
	
	/**
	 * Compared against the "status" string that getTXIDStatus returns; only TXID_PayOver lets a
	 * purchase be consumed.
	 */
	public static final String TXID_PayOver = "1";
	public static final String TXID_PayWait = "0";
	public static final String TXID_Faile = "-1";
	public static final String TXID_Processing = "2";
	/**
	 * Transaction id from the checkout response; it stays null until myPaymentThread succeeds,
	 * which lets IAB_Finish and the purchase listener tell a live purchase from a restored one.
	 */
	private String PayTXID;
	private static String ReCheckURI;
	private static BillingResult myBillingResult;
	private static toJSObject mySyncOBJ;
	
    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the billing helper before the activity goes away; IAB_Destroy does nothing when
		// billing setup never ran.
		IAB_Destroy();
		super.onDestroy();
	}

	@Override
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mySyncOBJ = new toJSObject();
		application = this;
        PageLayout = new LinearLayout(this);
        setContentView(PageLayout);
        
        PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        myWebView = new WebView(this);
	    myWebView.getSettings().setJavaScriptEnabled(true);
	    myWebView.getSettings().setSupportMultipleWindows(true);
	    myWebView.getSettings().setSupportZoom(true);
	    myWebView.setWebChromeClient(new MyWebChromeClient());
	    myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    myWebView.setHorizontalScrollBarEnabled(false);
        myWebView.setWebViewClient(new MWebViewClient()
        {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded in this same WebView and true is returned, so links
				// from the checkout page never leave the activity.
				if(view!=null)
					view.loadUrl(url);
				Log.i(TAG, "shouldOverrideUrlLoading->url="+url);
		        return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				try
				{
					// Errors are swallowed because the dialog may already be dismissed or its
					// window gone when a page finishes.
					progressDialog.dismiss();
				}
				catch (Exception e) { }
			}
        });
        PageLayout.addView(myWebView);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("交易中");
        progressDialog.setCancelable(false);
        // show can fail if the window is not ready; the flow then continues without the spinner.
        try
        {
        	progressDialog.show();
        }
        catch (Exception ex)
        {
			ex.printStackTrace();
        }

        // The intent must carry extras, otherwise getExtras returns null and the reads below
        // throw; a missing amount reads as 0.
        Bundle extras = getIntent().getExtras();
        account = extras.getString(ACCOUNT);
        appId = extras.getString(APPID);
        amount = extras.getInt(AMOUNT);
        Log.d(TAG,"extras="+extras);
        Log.d(TAG,"account="+account);
        Log.d(TAG,"appId="+appId);
        Log.d(TAG,"amount="+amount);
        		 
        TelephonyManager Tel = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mnc = Tel.getNetworkOperator();
		isWifi = isWifiNetwork(this);
		Log.i(TAG, "mnc --> " + mnc);
        
        startTransaction();
        return;
	}
	
	private void startTransaction() {
		Log.i(TAG,"startTransaction");
		    // IAB_StartTransaction returns false only when a locally listed package is installed,
		    // in which case the web checkout starts at once instead of in-app billing.
		    if (!IAB_StartTransaction())
			myHandler.sendEmptyMessage(MSG_NEW_TRANSACTION);
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from worker
	 * threads are handled on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_NEW_TRANSACTION:
				try {
					// myPaymentThread is a single Thread object, so only the first
					// MSG_NEW_TRANSACTION starts it; a second start throws
					// IllegalThreadStateException, which is caught and printed here.
					myPaymentThread.start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case MSG_RESTORE_TRANSACTION:
				IAB_RestoreTransaction();
				break;
			case MSG_IAB_PURCHASE:
				IAB_StartPurchace((String) msg.obj);
				break;
			}
		}
	};

	/**
	 * Creates the web order: POSTs the account, app id and amount as JSON in the query string with
	 * device headers, reads Error.code, and on 0 loads the returned order page; every other
	 * outcome reports through myBillingResult and shows a dialog that finishes the activity.
	 */
	private final Thread myPaymentThread = new Thread()
	{
	    @Override
	    public void run()
	    {
	    	// 99 is the code reported when no response was parsed, for example on a null response
	    	// or an exception before Error is read.
	    	int HttpErrorCode = 99;
	    	String HttpErrorDes = null;
	    	Map<String, String> ExtraHeader = new HashMap<String, String>();
	    	ExtraHeader.put("USER-AGENT", myWebView.getSettings().getUserAgentString());
	    	ExtraHeader.put("UJET-IMSI", mnc);
	    	ExtraHeader.put("UJET-SUBNO", userSubno);
	    	ExtraHeader.put("UJET-GAME-VERSION", versionName);
	    	String checkoutResult;
	    	JSONObject checkoutBack,Error;
	    	try
	    	{
	    		JSONObject sendvalue = new JSONObject();
			        sendvalue.put("account", account);
			        sendvalue.put("appId", appId);
			        sendvalue.put("amount", amount);
					checkoutResult = Tools.HttpRequest("http://billing.example/igb/?" + sendvalue.toString(),
							"POST", ExtraHeader);
				Log.i(TAG, "checkoutResult: " + checkoutResult);
				// A null result from Tools.HttpRequest is treated as a timeout and gets the
				// retry-later dialog instead of the general one.
				if (null != checkoutResult)
		    	{
    				checkoutBack = new JSONObject(checkoutResult);
        	        Error = checkoutBack.getJSONObject("Error");
        	        HttpErrorCode = Error.getInt("code");
        	        HttpErrorDes = Error.getString("description");
		    		if (HttpErrorCode == 0)
		    		{
		    			// 產生訂單網址成功
		    			PayTXID = checkoutBack.getString("txId");
		    			ReCheckURI = checkoutBack.getString("url");
		    			if (myBillingResult != null)
		    				myBillingResult.NotifyTXID(PayTXID);

				        // createInstance must run before CookieSyncManager.getInstance is called
				        // below.
				        CookieSyncManager.createInstance(application);
				        CookieSyncManager.createInstance(myWebView.getContext());
				        CookieManager cookieManager = CookieManager.getInstance();
				        // Copies only the first cookie of Tools' HTTP session into the WebView for
				        // the order URL, so the page loads in the same server session.
				        if (Tools.Cookies!=null)
				        {
                        // 只取第一個Cookie
                        String cookieString = Tools.Cookies.get(0).getName() + "="+ Tools.Cookies.get(0).getValue() +"; domain="+ Tools.Cookies.get(0).getDomain();
                        cookieManager.setCookie(ReCheckURI, cookieString);
                        CookieSyncManager.getInstance().sync();
				        }
				        // The bridge is registered before loadUrl so the page's script can call
				        // Notifyfinish.Notifyfinish and Notifyfinish.googleCheckOut.
				        myWebView.addJavascriptInterface(mySyncOBJ,"Notifyfinish");
				        myWebView.loadUrl(ReCheckURI);
		    		}
		    		else
		    		{
		    			// 產生訂單網址失敗
		    			if (myBillingResult != null)
		    				myBillingResult.onError(HttpErrorCode, HttpErrorDes);
		    			showErrMsg();
		    		}
		    	}
				else
				{
					// timeout
					HttpErrorDes = "ConnectTimeoutException" + " : checkoutResult = null";
					if (myBillingResult != null)
	    				myBillingResult.onError(HttpErrorCode, HttpErrorDes);
					showNetErrMsg();
				}
	    	}
	    	catch (JSONException e)
	        {
	    		Log.i(TAG, "Pay JSONException: " + e.toString());
	    		if (myBillingResult != null)
    				myBillingResult.onError(HttpErrorCode, "JSONException" + e.toString());
	    		showErrMsg();
	        }
	        catch (Exception e)
	        {
	    		Log.i(TAG, "Pay Exception-->" + e.toString());
	    		if (myBillingResult != null)
    				myBillingResult.onError(HttpErrorCode, HttpErrorDes);
	    		showErrMsg();
	        }
	    }
	};
	
	/**
	 * Holds one static callback; a later call replaces it, and every use checks for null, so
	 * registering is optional.
	 */
	public static void RegisterBilling(BillingResult obj)
	{
		myBillingResult = obj;
	}
	
	/**
	 * Fetches the order status over HTTP on the calling thread, so it must not run on the UI
	 * thread. Returns txId, amount and status only when Error.code is 0; any failure, including a
	 * null myWebView, yields an empty object.
	 */
	public static JSONObject getTXIDStatus(String txid)
	{
		String getTXIDStatusResult;
		JSONObject getTXIDStatusBack,Error;
		JSONObject result = new JSONObject();
		try
		{
			Map<String, String> ExtraHeader = new HashMap<String, String>();
			ExtraHeader.put("USER-AGENT", myWebView.getSettings().getUserAgentString());
			getTXIDStatusResult = Tools.HttpRequest("http://billing.example/order/" + txid, "GET", ExtraHeader);
			Log.i(TAG, "getTXIDStatusResult: " + getTXIDStatusResult);
			getTXIDStatusBack = new JSONObject(getTXIDStatusResult);
			Error = getTXIDStatusBack.getJSONObject("Error");
	        if (Error.getInt("code") == 0)
	        {
		        result.put("txId", getTXIDStatusBack.getString("txId"));
		        result.put("amount", getTXIDStatusBack.getString("amount"));
		        result.put("status", getTXIDStatusBack.getString("status"));
	        }
		}
		catch (Exception e)
		{
			Log.i(TAG, "getItemList Exception: " + e.toString());
		}
		return result;
	}
	
	/**
	 * Login callbacks from TWMAuth: retCode "0" stores the subscriber id and reruns
	 * startTransaction, any other code closes the activity.
	 */
	class UTwmAuthListener implements TWMAuthListener {

		public void onComplete(LoginData logindata) 
		{
			if(logindata.getRetCode().equals("0"))
			{
				userSubno = logindata.getSubscrId();
				startTransaction();
			}
			else
				closeActivity();
			flag = false;
		}

		public void onError(int error_type, String error_description,Throwable t) 
		{
			Log.d(TAG, "onError, error_type=" + error_type + ", description=["+ error_description + "]");
			// Only error type 1 has its Throwable message logged.
			if(error_type == 1)
				Log.d(TAG, t.getMessage());
			flag = false;
		}
		public void onLogout(int ret_code) { }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(flag)
			twmsso.NotifyOrientationChanged();
	}

	/**
	 * Returns true only when the active network is Wi-Fi; no active network or any exception gives
	 * false.
	 */
	private static boolean isWifiNetwork( Context mContext) {
		boolean result = false;
		ConnectivityManager connectivityManager;
		NetworkInfo netInfo;
		try {
			connectivityManager = (ConnectivityManager) mContext
					.getSystemService(CONNECTIVITY_SERVICE);
			netInfo = connectivityManager.getActiveNetworkInfo();

			if (netInfo != null) {
				int netType = netInfo.getType();
				if (netType == ConnectivityManager.TYPE_WIFI) {
					result = true;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "isWifi error-->" + e.toString());
		}
		Log.d(TAG, "isWifi result-->" + result);
		return result;
	}
	
    /**
     * Posts to the UI thread because callers run on worker threads; dismisses the progress dialog
     * and shows an alert whose button finishes the activity, finishing at once if the alert cannot
     * be shown. Does nothing before any activity was created.
     */
    private static void showMsg(final String title,final String msg) {
    	if (application != null) {
    		application.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				try
    				{
    					progressDialog.dismiss();
    					new AlertDialog.Builder(application)
    					.setTitle(title)
    					.setMessage(msg)
    					.setPositiveButton("確認", new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialoginterface, int i) {
    							application.finish();
    						}
    					})
    					.show();
    				}
    				catch (Exception ex)
    				{
    					ex.printStackTrace();
	            		application.finish();
    				}
    			}
    		});
    	}
    }
    
    private static void showErrMsg() {
    	showMsg("警告訊息", "系統(網路)發生問題導致無法正常進行交易,如有任何疑問請洽客服人員-07000000000");
    }
    
    private static void showNetErrMsg() {
    	showMsg("警告訊息", "系統(網路)發生問題導致無法正常進行交易,請稍候再試!");
    }
    
    /**
     * Shown when Play reports the item as already owned, after the order mapping has been saved
     * for a later restore.
     */
    private static void showBuyErrMsg() {
    	showMsg("警告訊息", "目前無法購買此項商品,如有任何疑問請洽客服人員-07000000000");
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult:" + requestCode + " - " + resultCode);

		// Only RC_IAB results go to the helper; if the helper does not accept the result, the
		// activity closes.
		if (requestCode == Consts.RC_IAB) {
			progressDialog.setMessage("交易中..");
			if (mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			}
			else {
				closeActivity();
			}
		}
	}
	
    /**
     * Exposed to page script under the name Notifyfinish; calls arrive off the UI thread, so both
     * methods hand their work to runOnUiThread or myHandler.
     */
    public class toJSObject
    {
        public void Notifyfinish()
        {
        	Log.i(TAG, "Notifyfinish");
			closeActivity();
        }
		/**
		 * Expects JSON with an "item" field, e.g. {"item":"gold100"} posts MSG_IAB_PURCHASE
		 * carrying "gold100". If in-app billing never finished setup, or the JSON is malformed or
		 * lacks the field, item stays empty and the error dialog shows.
		 */
		public void googleCheckOut(String json)
		{
			Log.i(TAG, "googleCheckOut:" + json);

			String item = "";
			if (mIabEnabled) {
				try {
					JSONObject jObj = new JSONObject(json);
					item = jObj.getString("item");
				} catch (JSONException e) {
				}
			}
			if (item.length() == 0) {
				showErrMsg();
			} else {
				Message msg = new Message();
				msg.what = MSG_IAB_PURCHASE;
				msg.obj = item;
				myHandler.sendMessage(msg);
			}
		}
    }
    
    /**
     * Finishes the static activity on the UI thread so callbacks on any thread can call it.
     */
    private void closeActivity() {
        application.runOnUiThread(new Runnable() {
            public void run() {
                application.finish();
            }
        });
    }
    
    /**
     * Key under which the sku-to-order JSON is stored in this activity's private preferences.
     */
    private static final String IAB_ORDER = "ORDER";
    /**
     * Public key from the settings response; an empty value means in-app billing is skipped.
     */
    private static String mIabPulicKey = "";
    private static String mIabProductId = "";
    private IabHelper mIabHelper = null;
    private boolean mIabEnabled = false;
    private boolean mIabRestore = false;

    /**
     * Maps product id to web order txId, e.g. {"sku":"T123"}; null when loading failed, in which
     * case adding and removing do nothing.
     */
    private JSONObject mIabLastOrder = null;

    /**
     * commit writes synchronously so the mapping is on disk before the purchase continues.
     */
    private void IAB_SaveOrder() {
    	if (mIabLastOrder != null) {
    		SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
    		spe.putString(IAB_ORDER, mIabLastOrder.toString());
    		spe.commit();
    	}
    }
    
    private void IAB_LoadOrder() {
    	String order = getPreferences(MODE_PRIVATE).getString(IAB_ORDER, "");
    	Log.i(TAG, "IAB_LoadOrder:" + order);
    	try {
			// A missing or empty preference gives an empty map; a parse error leaves the previous
			// value in place.
			if (order.length() > 0) {
				mIabLastOrder = new JSONObject(order);
			} else {
				mIabLastOrder = new JSONObject();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * put replaces an existing entry for the same product, so only the latest order per product is
     * kept.
     */
    private void IAB_AddOrder(String productId, String myOrder) {
    	if (mIabLastOrder != null) {
			try {
				mIabLastOrder.put(productId, myOrder);
				IAB_SaveOrder();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}

    /**
     * Returns the stored txId, or "" if none, and saves the map without it.
     */
    private String IAB_RemoveOrder(String productId) {
		String myOrder;
    	if (null == mIabLastOrder)
    		myOrder = "";
    	else {
	    	myOrder = mIabLastOrder.optString(productId, "");
			mIabLastOrder.remove(productId);
			IAB_SaveOrder();
    	}
    	return myOrder;
    }

    // 初始化
	private static final String IAB_JBOX_URL = "http://billing.example/iab/setting/";
	private static final String IAB_JBOX_HASH = "123456";

    /**
     * Returns false only when a locally listed package is installed. Otherwise a worker fetches
     * settings for appId: a match in the server's "hack" list shows an error when disableHack > 0
     * or goes to web checkout, a non-empty "key" goes to restore, and anything else, exceptions
     * included, falls back to web checkout.
     */
    private boolean IAB_StartTransaction() {
    	boolean started = false;
    	PackageManager pm = getPackageManager();
    	ArrayList<String> hackApps = new ArrayList<String>();
    	hackApps.add("cc.cz.madkite.freedom");
    	for (String app : hackApps) {
    		try {
				if (pm.getPackageInfo(app, 0) != null) {
					Log.i(TAG, "Iab hacker:" + app);
			    	return started;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
    	}
    	started = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> ExtraHeader = new HashMap<String, String>();
					ExtraHeader.put("USER-AGENT", myWebView.getSettings().getUserAgentString());
					ExtraHeader.put("UJET-HASH", IAB_JBOX_HASH);

					String settingResult = Tools.HttpRequest(IAB_JBOX_URL + appId, "GET", ExtraHeader);
					Log.i(TAG, "settingResult: " + settingResult);
					JSONObject JBGet = new JSONObject(settingResult);
	
					PackageManager pm = getPackageManager();
					JSONArray jsonArr = JBGet.optJSONArray("hack");
					if (jsonArr != null && jsonArr.length() > 0) {
						for (int index = 0; index < jsonArr.length(); index++) {
							try {
								String app = jsonArr.optString(index);
								// Entries of four characters or fewer are skipped; a package that
								// is not installed throws NameNotFoundException, which moves on to
								// the next entry.
								if (app.length() > 4 && pm.getPackageInfo(app, 0) != null) {
									Log.i(TAG, "Iab hacker:" + app);
									if (JBGet.optInt("disableHack", 0) > 0) {
										showErrMsg();
										return;
									} else {
										myHandler.sendEmptyMessage(MSG_NEW_TRANSACTION);
										return;
									}
								}
							} catch (PackageManager.NameNotFoundException e) {
							}
						}
					}
					mIabPulicKey = JBGet.optString("key", "");
					Log.i(TAG, "IAB_SetKey:" + mIabPulicKey);
					if (mIabPulicKey.length() > 0) {
						myHandler.sendEmptyMessage(MSG_RESTORE_TRANSACTION);
						return;
					}
				}
				catch(Exception e) {
				}
				myHandler.sendEmptyMessage(MSG_NEW_TRANSACTION);
			}
		}).start();
		return started;
    }

    /**
     * Needs the key set by IAB_StartTransaction; saved orders load before setup so the inventory
     * listener can match them. Setup failure falls back to web checkout, success enables billing
     * and queries inventory.
     */
    private boolean IAB_RestoreTransaction() {
    	boolean started = false;
    	if (null == mIabPulicKey || mIabPulicKey.length() == 0)
        	return started;

    	Security.setKey(mIabPulicKey);
		mIabHelper = new IabHelper(application);
		
		IAB_LoadOrder();
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) {
		        if (!result.isSuccess()) {
		        	Log.i(TAG, "Iab setup fail:" + result);
		        	myHandler.sendEmptyMessage(MSG_NEW_TRANSACTION);
		        } else {
		        	mIabEnabled = true;
		        	Log.i(TAG, "Iab setup ok");
			    	mIabHelper.queryInventoryAsync(mIAB_QueryInventory);
		        }
		    }
		});
		started = true;
		return started;
   }

    /**
     * Remembers the product so an already-owned failure can record it; the result returns through
     * onActivityResult.
     */
    private void IAB_StartPurchace(String item) {
   	 	progressDialog.setMessage("交易中.");
   	 	mIabProductId = item;
   	 	mIabHelper.launchPurchaseFlow(application, item, Consts.RC_IAB, mIAB_PurchaseFinished);
    }

	/**
	 * Verifies the purchase's original JSON and signature with the key given to Security. A live
	 * purchase first saves PayTXID against its sku; a restored one relies on the mapping from
	 * preferences. A worker posts the receipt and consumes only if the status is TXID_PayOver;
	 * returns true when that worker started.
	 */
	public boolean IAB_Finish(final Purchase purchase) {
		boolean started = false;
		Log.i(TAG, "IAB_Finish:" + purchase);
		String myPublicKey = purchase.getOriginalJson();

		if (!Security.verifyPurchase(myPublicKey, purchase.getSignature())) {
			Log.i(TAG, "verify fail:" + purchase.getSku());
			showErrMsg();
		} else {
			final String itemId = purchase.getSku();
			final String orderId = purchase.getOrderId();

			if (PayTXID != null) {
				IAB_AddOrder(itemId, PayTXID);
			}
			final String myOrder = mIabLastOrder.optString(itemId, "");
			if(myOrder == null) {
				Log.i(TAG, "PayTXID is Null");
				showErrMsg();
			} else {
				started = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
					    	JSONObject sendvalue = new JSONObject();
							sendvalue.put("itemId", itemId);
							sendvalue.put("purchaseState", 1);
							sendvalue.put("account", account);
							sendvalue.put("orderId", myOrder);
							Map<String, String> ExtraHeader = new HashMap<String, String>();
							// Google's order id goes in the path; the JSON query carries the sku,
							// purchaseState 1, account and the stored web txId.
							Tools.HttpRequest("http://billing.example/receipt/GoogleCheckout/"+orderId+"?"+sendvalue.toString(), "POST", ExtraHeader);
							JSONObject myTxid = getTXIDStatus(myOrder);
							// An empty status result makes getString throw, which lands in the
							// catch below and shows the error dialog.
							if (myTxid != null && myTxid.getString("status").equals(TXID_PayOver)) {
								application.runOnUiThread(new Runnable() {
						    		public void run() {
						    			mIabHelper.consumeAsync(purchase, mIAB_ConsumeFinished);
						    		}
								});
							} else {
								// An unpaid live purchase shows an error; during restore PayTXID
								// is null, so the web checkout starts instead.
								if (PayTXID != null)
									showErrMsg();
								else 
									myHandler.sendEmptyMessage(MSG_NEW_TRANSACTION);
							}
				        }
				        catch (Exception e)
				        {
				    		e.printStackTrace();
				    		showErrMsg();
				        }
					}
				}).start();
			}
		}
		return started;
	}

    private void IAB_Destroy() {
    	if (mIabHelper != null) {
    		mIabHelper.dispose();
    		mIabHelper = null;
    	}
    }
    
    /**
     * Walks the saved product ids from last to first: ids without an owned purchase are dropped
     * from the map, and the first owned one is finished and ends the scan. Web checkout starts
     * only when the query failed or nothing was restored.
     */
    IabHelper.QueryInventoryFinishedListener mIAB_QueryInventory = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	   	 	Log.i(TAG, "onQueryInventoryFinished:" + result);
	   	 	if (result.isFailure()) {
		   	 	Log.i(TAG, "Query inventory fail:" + result.getMessage());
		   	 	myHandler.sendEmptyMessage(MSG_NEW_TRANSACTION);
	   	 		return;
	   	 	} else {
	   	 		if (null != inventory && mIabLastOrder != null) {
	   	 			JSONArray productIds = mIabLastOrder.names();
	   	 			if (productIds != null) {
	   	 				for (int idx = productIds.length() - 1; idx >= 0; idx--) {
	   	 					String productId = productIds.optString(idx, "");
	   	 					Purchase purchase = inventory.getPurchase(productId);
	   	 					if (purchase == null) {
	   	 						IAB_RemoveOrder(productId);
	   	 					} else {
	   	 						progressDialog.setMessage("進行未完成交易...");
	   	 						Log.i(TAG, "unconsumed id:" + productId);
	   	 						IAB_Finish(purchase);
	   	 						mIabRestore= true;
	   	 						break;
	   	 					}
	   	 				}
	   	 			}
	   	 		}
	   	 	}
	   	 	if (!mIabRestore)
	   	 		myHandler.sendEmptyMessage(MSG_NEW_TRANSACTION);
		}
    };
    
    /**
     * On success removes the mapping and reports its txId to myBillingResult; success or not, the
     * activity closes.
     */
    IabHelper.OnConsumeFinishedListener mIAB_ConsumeFinished = new IabHelper.OnConsumeFinishedListener() {
    	public void onConsumeFinished(Purchase purchase, IabResult result) {
	   	 	Log.i(TAG, "onConsumeFinished:" + result);
	   	 	if (result.isSuccess()) {
				String myOrder = IAB_RemoveOrder(purchase.getSku());
				if (myBillingResult != null && myOrder.length() > 0) {
					myBillingResult.NotifyTXID(myOrder);
				}
	   	 	} else {
		   	 	Log.i(TAG, "Consume fail:" + result.getMessage());
	   	 	}
			closeActivity();
   	 	}
    };
    
    IabHelper.OnIabPurchaseFinishedListener mIAB_PurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	   	 	Log.i(TAG, "onIabPurchaseFinished:" + result);
	   	 	if (result.isFailure()) {
		   	 	// Already owned saves the mapping and shows the buy error; a message containing
		   	 	// "-1005:" closes quietly; every other failure shows the general error.
		   	 	Log.i(TAG, "Purchase fail:" + result.getMessage());
		   	 	// response 7: item already owned
		   	 	if (result.getResponse() == 7) {
		   	 		// Recording the owned item lets the restore path on a later launch finish and
		   	 		// consume it.
		   	 		if (PayTXID != null && mIabProductId.length() > 0) {
		   	 			IAB_AddOrder(mIabProductId, PayTXID);
		   	 		}
		   	 		showBuyErrMsg();
		   	 	} else if (result.getMessage().indexOf("-1005:") < 0) {
	    			showErrMsg();
		   	 	} else {
					closeActivity();
		   	 	}
	   	 	} else {
	   	 		IAB_Finish(purchase);
	   	 	}
   	 	}
    };
}
