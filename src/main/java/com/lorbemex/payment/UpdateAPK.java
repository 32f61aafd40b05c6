/*
 * Downloads a file from a URL into a temp file on a background thread, then asks the system to
 * open it with a view intent, which for an .apk starts the package installer. The constructor
 * derives the temp file's name and extension from the URL and starts the download at once. getFile
 * hands the work to another thread that runs getDataSource, which writes the file and calls
 * openFile. Status messages go to a handler that only logs them, and doDelFile removes the temp
 * file whose path getDataSource recorded.
 */
package com.lorbemex.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateAPK {
	private static final String TAG = "UpdateAPK";
	//檔案路徑
	private String filePath = "";
	/**
	 * Absolute path of the downloaded temp file; set by getDataSource and read by doDelFile.
	 */
	private String tempFilePath ="";
	private String strURL = "";
	private String fileExtension = "";
	private String fileName = "";
	
	Activity activity;
	
	//Handler
	private final Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.i("myHandler", "myHandler => ");
		}
	};
	
	//set download url and start the download thread
	public UpdateAPK(String downloadURL, Activity uActivity){
		Log.i(TAG, "UpdateAPK => downloadURL = "+downloadURL);
		strURL = downloadURL;
		activity =uActivity;
		fileExtension = strURL.substring(strURL.lastIndexOf(".")+1, strURL.length()).toLowerCase();
		fileName = strURL.substring(strURL.lastIndexOf("/")+1, strURL.lastIndexOf("."));
		Log.i(TAG, "UpdateAPK => fileExtension = "+fileExtension+" : fileName = "+fileName);
		//start Thread
		Thread thread=new Thread(new myThread());
		thread.start();    
	}
	
	public void doDelFile(){
		Log.i(TAG, "doDelFile => ");
		delFile(tempFilePath);
	}
	
	class myThread implements Runnable{
		public void run() {
			try{
				getFile(strURL);
			}catch (Exception e) {
				myHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	}

	//download data to temp and call openfile
	private void getFile(String strPath){
		Log.i(TAG, "getFile => strPath = "+strPath);
		try {
			//same path as before: fetch it right away
			if(strPath.equals(filePath))
				getDataSource(strPath);
			
			//Set open file name
			filePath = strPath;
			
			//getDataSource
			Runnable r = new Runnable() {
				public void run() {
					try {
						getDataSource(strPath);						
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						myHandler.sendEmptyMessage(0);
					}
				}
			};
			
			// The download runs on yet another thread, so getFile returns at once.
			new Thread(r).start();
			
		} catch (Exception e) {
			e.printStackTrace();
			myHandler.sendEmptyMessage(0);
		}
	}

	//save file to temp
	private void getDataSource(String strPath) throws Exception{
		Log.i(TAG, "getDataSource => ");
		InputStream is = null;
		
        if (URLUtil.isNetworkUrl(strPath)) {	        
	        //get URL
            URL myURL = new URL(strPath);
            Log.i(TAG, "getDataSource => myURL = " + myURL);

            URLConnection conn = myURL.openConnection();
            conn.connect();
            is = conn.getInputStream();
            
            if (is == null) {
         	   throw new RuntimeException("stream is null");
            }
            
            //create temp file
            File myTempFile = File.createTempFile(fileName, "."+fileExtension);
            // If the URL's file name is shorter than three characters, createTempFile above throws
            // before this path is recorded, and the calling runnable logs the exception.
            tempFilePath = myTempFile.getAbsolutePath();
            //the installer reads it from this app's own folder
            myTempFile.setReadable(true, false);
            
            //save file
            FileOutputStream fos = new FileOutputStream(myTempFile);
            // Copies in 128-byte chunks until read reports the end of the stream.
            byte buf[] = new byte[128];
	        do{
	        	int numread = is.read(buf);
	            if(numread <= 0)
					break;
	            fos.write(buf, 0, numread);
	        } while(true);
	        // Closing before openFile puts every byte on disk before the viewer or installer reads
	        // the file.
	        fos.close();
			myHandler.sendEmptyMessage(0);
	        //open file
	        openFile(myTempFile);	        
            try {
            	is.close();
            } catch (Exception ex) {
                Log.e(TAG, "error: " + ex.getMessage(), ex);
            }         
        }else{
            // A non-network URL downloads nothing and sends no handler message.
            Log.i(TAG, "Error Url:"+strPath);
        }
	}
	
	//open temp file
	private void openFile(File f){
		Log.i(TAG, "openFile => ");
    	Intent intent = new Intent();
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setAction(Intent.ACTION_VIEW);
		
		String type = getMIMEType(f);
		// The MIME type from getMIMEType lets the system pick a matching app, the package
		// installer for an .apk.
		intent.setDataAndType(Uri.fromFile(f), type);
		activity.startActivity(intent);
	}
	
	//get intent type
	private String getMIMEType(File f) { 
		String type="";
		String fName=f.getName();
		//get end type
		String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(); 

		if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||end.equals("xmf")||end.equals("ogg")||end.equals("wav")){
			type = "audio";
		}
		else if(end.equals("3gp")||end.equals("mp4")){
			type = "video";
		}
		else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")){
			type = "image";
		}
		else if(end.equals("apk")){
			type = "application/vnd.android.package-archive";
		}
		else{
			type="*";
		}

		if(!end.equals("apk")){
			type += "/*";	
		}
		return type;
	} 
	
	//delete temp file
	private void delFile(String strFileName){
		Log.i(TAG, "delFile => ");
		File myFile = new File(strFileName);
		// A file that does not exist is skipped without error.
		if(myFile.exists()) {
		   myFile.delete();
		}
	}
}
