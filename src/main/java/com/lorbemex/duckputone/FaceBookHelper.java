/*
 * Connects native code to the Facebook SDK session through a Handler. Callers post a message code
 * through the static handlerSendMsg overloads, and the Handler made in the constructor sends each
 * code to login, logout, a session check, a friend-list fetch, a feed share or an app-request
 * dialog. Each result goes back to native code through the static native callbacks at the end of
 * the class. mHandler is static and is set only by the constructor, so a FaceBookHelper must be
 * built before any handlerSendMsg call.
 */
package com.lorbemex.duckputone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.List;

public class FaceBookHelper {
	private static final String TAG = null;
	/**
	 * Message codes read by handleMessage. Code 7 is accepted but takes no action.
	 */
	protected static final int 	FACEBOOK_HELPER_LOGIN 		= 1;
	protected static final int 	FACEBOOK_HELPER_REQMYINFO 	= 2;
	protected static final int 	FACEBOOK_HELPER_FRIENDINFO 	= 3;
	protected static final int 	FACEBOOK_HELPER_SHAREIMAGE 	= 4;
	protected static final int 	FACEBOOK_HELPER_INVITE 		= 5;
	protected static final int 	FACEBOOK_HELPER_ISLOGIN 	= 6;
	protected static final int 	FACEBOOK_HELPER_FBINVITE 	= 7;
	protected static final int 	FACEBOOK_HELPER_LOGOUT		= 8;
	protected TSone_SNS mActivity;
	
	protected int mParent;
	/**
	 * Static so that the static senders can reach it. Each new FaceBookHelper replaces it, so the
	 * most recently built helper gets all later messages.
	 */
	protected static Handler mHandler ;
	
	public static void handlerSendMsg(int type)
	{
		// A zero delay runs the work on the Handler's looper thread, not on the caller's thread.
		mHandler.sendEmptyMessageDelayed(type, 0);
	}
	
	public static void handlerSendMsg(int type,String a,String b)
	{
		// The pair is read back as arr[0] and arr[1] by the share and invite cases.
		String [] object = {a,b};
		Message message = new Message();
		message.obj = object;
		message.what = type;
		mHandler.sendMessageDelayed(message, 0);
	}
	
	public static void handlerSendMsg(int type,int a)
	{
		Message message = new Message();
		// The int is autoboxed to Integer. The login case unboxes it again.
		message.obj = a;
		message.what = type;
		mHandler.sendMessageDelayed(message, 0);
	}
	
	public FaceBookHelper(TSone_SNS aActivity) {
		mActivity = aActivity;
		mParent = 0;
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) 
				{
				case FACEBOOK_HELPER_FBINVITE:
					break;
				case FACEBOOK_HELPER_LOGIN:
					// Login must be posted through the int overload, because this cast unboxes
					// msg.obj.
					int aState = (Integer) msg.obj;
					login(aState);
					break;
				case FACEBOOK_HELPER_ISLOGIN:
					islogin();
					break;
				case FACEBOOK_HELPER_LOGOUT:
					fblogout();
					break;
				case FACEBOOK_HELPER_REQMYINFO:
					reqMyInfo();
					break;
				case FACEBOOK_HELPER_FRIENDINFO:
					getFriendList();
					break;
				case FACEBOOK_HELPER_SHAREIMAGE:
					String[] arr = (String[]) msg.obj;
					shareImage(arr[0],arr[1]);
					break;
				case FACEBOOK_HELPER_INVITE:
					String[] arr1 = (String[]) msg.obj;
					fbInvite(arr1[0], arr1[1]);
					break;
				
				}
				super.handleMessage(msg);
			}
		};
	}
	
	public static native void nativeIslogin(int aIslogin);
	
	
	public  void fbInvite(String id,String msgStr)  
	{
		Bundle params = new Bundle();
      
		params.putString("message", msgStr);
		params.putString("suggestions", id);
		
		showDialogWithoutNotificationBar("apprequests", params);
        
	}
	
	public void fblogout()
	{
		if (Session.getActiveSession() != null)
		{
			Session.getActiveSession().closeAndClearTokenInformation();
		}
	}
	
	/**
	 * A value of 0 clears any stored token first, which forces a fresh login. Any other value lets
	 * an existing session be reused.
	 */
	public void login(int logout){
		
		
		
		if (logout == 0 && Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Session.openActiveSession(mActivity, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				Log.d("facebook", session.getState().toString());
				if (session.isOpened()) {
									
				     Request.newMeRequest(session, new Request.GraphUserCallback() {
				 
					   @Override
					   public void onCompleted(GraphUser user, Response response) {
						   
					     if (response.getError() == null && user != null) {
							String[] aUser = new String[3];
							aUser[0] = user.getId();
							aUser[1] = user.getName();
							aUser[2] = (String) user.getProperty("gender");
							// app_request_type 1 makes this report state 2 and resets the flag to
							// 0, so only the next successful fetch is tagged. Otherwise the state
							// is 1.
							if (mActivity.app_request_type == 1)
							{
							    setUserInfo(aUser,2);
							    mActivity.app_request_type=0;
							}
							else
							{
								setUserInfo(aUser,1);
							}
					     }else{
					    	 // On failure, a one-element array holding null is sent with state 0.
					    	 String []tmp = new String[1];
					    	 FaceBookHelper.setUserInfo(tmp,0);
					     }
					   }
				     }).executeAsync();
				} else if (session.isClosed()) {
					// A cancelled or failed login reports state 0, as a failed request does.
					FaceBookHelper.setUserInfo(new String[1], 0);
				}
			}
		});
	}
	
	
	/**
	 * Only checks whether the session is open and sends 1 or 0. No network request is made.
	 */
	public void reqMyInfo(){
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()){
			doCallback(1);
		}
		else
		{
			doCallback(0);
		}
	}
	
	public void getFriendList(){
		
		
		Session session = Session.getActiveSession();

	   Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
		@Override
		public void onCompleted(List<GraphUser> users, Response response) {
			  // The begin marker is sent before the outcome is known. For example, two friends
			  // give begin, two single-row setFriendsList calls of [id, name] with count 1, then
			  // doCallback(1). An error gives begin then doCallback(0).
			  setFriendsListBegin(); 
			  if (response.getError() == null) {
				for(int x=0;x<users.size();x++)
				{
					String [][] fList = new String[1][2];
					GraphUser u = users.get(x);
					String name = u.getName();
					String id = u.getId();
					fList[0][0] = id;
					fList[0][1] = name;
					setFriendsList(fList,1);
				}
				
				doCallback(1);
			  
				} 
			  else{					
					doCallback(0);
			  }
			
		}
	   });
		request.executeAsync();
	}
	
	public void shareImage(String name,String url){
		Bundle params = new Bundle();
		
		params.putString("name", name);
		params.putString("caption", "");
		params.putString("picture", url);
		showDialogWithoutNotificationBar("feed", params);
	}
	
	public void sendInvite(String id,String msgStr)  
	{
		Bundle params = new Bundle();
      
		params.putString("message", msgStr);
		params.putString("suggestions", id);
		
		showDialogWithoutNotificationBar("apprequests", params);
	}
	
	/**
	 * Same session test as reqMyInfo, but the answer goes through nativeIslogin.
	 */
	public void islogin(){
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()){
			nativeIslogin(1);
		}
		else
		{
			nativeIslogin(0);
		}
			
	}
	private WebDialog dialog = null;
	private String dialogAction = null;
	private Bundle dialogParams = null;
	private GraphUser currentFBUser;
	
	/**
	 * Any error goes to doCallback(0), and success goes to doCallback(1). The dialog fields are
	 * cleared on completion. The fullscreen flag is set on the window before show(), so the dialog
	 * opens without the status bar.
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params){
		dialog = new WebDialog.Builder(mActivity, Session.getActiveSession(), action, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					doCallback(1);
				} else {
					doCallback(0);
				}
				dialog = null;
				dialogAction = null;
				dialogParams = null;
			}
		}).build();
		
		Window dialog_window = dialog.getWindow();
		
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialogAction = action;
		dialogParams = params;

		dialog.show();
	}
	
	public static native void FbArrayBegin();
    /**
     * State codes used here: 0 means failure or no session, 1 means success, and setUserInfo also
     * uses 2 for a tagged request.
     */
    public static native void setUserInfo(String[] aUserInfo,int aState);
	public static native void doCallback(int aState);
	public static native void setFriendsListBegin();
	public static native void setFriendsList(String[][] aFriendsInfo,int aState);
	public static native void gAndroidUser(String id,String name);

}
