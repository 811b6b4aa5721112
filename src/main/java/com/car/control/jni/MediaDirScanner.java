/*
 * Scans external storage and every path listed in the SECONDARY_STORAGE environment variable
 * through the native "scanner" library, on one lazily created background WorkThread, and passes
 * the results to registered callbacks. startMediaDirScanReq registers the caller, builds the path
 * list and queues a MediaScanReq tagged with a fresh sequence id. Native code reports back through
 * postEventFromNative. Folder events and the finish event are delivered only for the newest
 * sequence id, while file events are always forwarded. The callback list is shared across threads,
 * guarded by its own monitor, and copied before each dispatch.
 */
package com.car.control.jni;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.car.common.util.WorkReq;
import com.car.common.util.WorkThread;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public final class MediaDirScanner {
    
	public static interface Callback {
		
		void onNewMediaFile(String param1,int param2);
		
		void onNewMediaFolder();
		
		void onScanStart();
		
		void onScanFinished();
		
	}
	
    public final static void registerCallback(Callback callback) {
    	
    	synchronized (sCallbackList) {
    	if (!sCallbackList.contains(callback)) {
    		sCallbackList.add(callback);
        	Log.d(TAG, "sCallbackList add"+callback);
    	}
    	}
    	
    	
    }
    
    public final static void unregisterCallback(Callback callback) {
    	
    	synchronized (sCallbackList) { sCallbackList.remove(callback); }
    }
    
    public final static void unregisterAllCallback() {
    	
    	synchronized (sCallbackList) { sCallbackList.clear(); }
    }
    
    public static boolean checkFileExists(String dir){
    	
    	File file = new File(dir);
    	
    	return file.exists();
    }
    
    public static int startMediaDirScanReq(Callback callback) {

    	// Duplicates are ignored, so calling this repeatedly with the same callback still leaves a
    	// single entry.
    	registerCallback(callback);
  
        if (sScanThread == null) {
        	sScanThread = new WorkThread("MediaDirScanner");
        	sScanThread.start();
        }
    	
        Log.d(TAG, "startMediaDirScanReq");
    	final File startDir = Environment.getExternalStorageDirectory();
    	
    	// A new list is built on every call and handed to the request, so replacing the static
    	// field does not alter lists already queued.
    	userList = new ArrayList<User>();
    	userList.add(new User(startDir.getAbsolutePath()));
    	
    	String rawSecondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
    	if(!TextUtils.isEmpty(rawSecondaryStorage))
    	{
    		// For example, "/a:/b" becomes two extra User entries after the primary external
    		// storage path.
    		final String[] paths = rawSecondaryStorage.split(":");
    		for (String path : paths) {
    			userList.add(new User(path));
			}
    	}
    	
    	
    	Log.i(TAG, "MediaDirScanner will scan these path:");
    	for (User user : userList) {
			Log.i(TAG, user.getUserName());
		}
    	Log.i(TAG, "End scan path");
    	
    	
        // The pre-increment makes the first id 1, and the same id is returned so the caller can
        // match it against callback arguments.
        sScanThread.addReq(new MediaScanReq(userList, ++sReqSequenceId));
        
        return sReqSequenceId;
    }
    
    public static void onDestroy() {

    	
        if (sScanThread != null) {
        	sScanThread.exit();
        }
        
 
    	
    	synchronized (sCallbackList) { sCallbackList.clear(); }
    	if (sScanThread != null) {
    		sScanThread.cancelReqsList();
    	}
    	sScanThread = null;
    	// Cancels by the latest id, which is the only scan whose completion would still be
    	// reported.
    	nativeCancelScanDir(sReqSequenceId);

    }
    
    static {
    	Log.v(MediaDirScanner.TAG, "before  loadLibrary scanner");
    	// The library has to be loaded before any native method below is called, which is why the
    	// load sits in the class initializer.
    	System.loadLibrary("scanner");
    	Log.v(MediaDirScanner.TAG, "loadLibrary ok");
 	   
    	// Passes 512000 once, before any scan request can exist.
    	nativeSetMinSize(512*1000);
    	
    }
    
    public static native void nativeScanDir(Object argument, int seqId);
    
    public static native void nativeCancelScanDir(int reqSeqId);
    
    public static native void nativeSetMinSize(int minSize);
    
    private static final boolean DEBUG = false;
    
    private static final String TAG = "MediaDirScan";
    
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    
    private final static class MediaScanReq implements WorkReq {
        ArrayList<User> mArgument;

        private int mReqSeqId;
        
        MediaScanReq(ArrayList<User> argument, int seqId) {
            this.mArgument = argument;
            mReqSeqId = seqId;
        }
        
        public void cancel() {
        	MediaDirScanner.nativeCancelScanDir(0);
        }
        
        public void execute() {
        	try {
        		Log.d(TAG, "mReqSeqId:"+mReqSeqId);

            	for (Callback callback : callbacks()) {
            		callback.onScanStart();
                }
        		
                // The User list is passed as a plain Object, and the sequence id comes back as
                // param2 in postEventFromNative.
                nativeScanDir(mArgument, mReqSeqId);
            } catch (Exception e) {
                Log.d(TAG, "scanDir error", e);
                return;
            
            }
            finally
            {
            	// This runs even after the catch returns. If a newer request was queued meanwhile,
            	// for example request 1 finishing after request 2 was added, the id no longer
            	// matches and onScanFinished is skipped.
            	if(sReqSequenceId == mReqSeqId )
            	{
            		for (Callback callback : callbacks()) {
            			callback.onScanFinished();
                    }
            	}
            }

        }
    }
    


    private static WorkThread sScanThread;
    
    private static int sReqSequenceId = 0;

    private final static LinkedList<Callback> sCallbackList = new LinkedList<MediaDirScanner.Callback>();
    
    private static ArrayList<Callback> callbacks() {
    	synchronized (sCallbackList) {
    		// Callbacks get a snapshot, so they can register or unregister during dispatch without
    		// a concurrent modification.
    		return new ArrayList<Callback>(sCallbackList);
    	}
    }
    
    static final int DIR_STRING = 1;
    
    static final int FILE_STRING = 2;
    
    private static  ArrayList<User>  userList  = new ArrayList<User>();
    
    private static class User{
    	
    	public User(String path){
    		userName = path;
    	}
    	private String userName;
    	
    	public String getUserName(){
    		return userName;
    	}
    }
	/**
	 * Called from native code with type 1 for folders and type 2 for files. Any other type is
	 * ignored.
	 */
	private static void postEventFromNative(int type, int param1, int param2,
            String strData) {
		
		if(type == DIR_STRING )
		{
			// A folder from an older request, with param2 not equal to the current id, produces no
			// callback.
			if(param2 == sReqSequenceId)
			{
			for (Callback callback : callbacks()) {
				callback.onNewMediaFolder();
		    }
			}
		}
		else if(type == FILE_STRING )
		{
			for (Callback callback : callbacks()) {
				callback.onNewMediaFile(strData, param2);
		    }
			
		}
		
		
		
    }
 
}
