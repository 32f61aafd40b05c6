/*
 * Holds a Context and declares static native entry points that other Java code calls to hand
 * results to native code: phone and Facebook friend lists as rows of strings with a count, user
 * ids and names, profile details, and integer status codes for login, purchase and share. The
 * class adds no message handling of its own to Handler.
 */
package com.lorbemex.duckputone;

import android.content.Context;
import android.os.Handler;

public class CallBackHandler extends Handler{
	Context mContext;
	
	public CallBackHandler(Context activity) {
		mContext = activity;
	}
	public static native void AndroidArrayBegin();
	public static native void AndroidgetphoneList(String[][] phoneList,int count);
	public static native void AndroidArrayEnd();
	public static native void FbArrayBegin();
	public static native void FbArrayList(String[][] friendList,int count);
    public static native void FbArrayEnd();
    public static native void ArrayBegin();
	public static native void ArrayEnd();
	
    public static native void getAndroidUser(String id);
    public static native void gAndroidUser(String id,String name);
    
    public static native void buyItemCall(int done);
    public static native void loginbackCall(int backstyle);
    public static native void getUserInfoCall(String id,String picurl,String name,int sex);
    public static native void sinaBack(int sina);
    public static native void getFriendListCall(String[][] friendList,int count);	
	public static native void ujetBuyItemCall(int done,String[] strs);
}
