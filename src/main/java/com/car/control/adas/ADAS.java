/*
 * Keeps one process-wide ADAS object that forwards drawing data to an attached SVDraw view and
 * sends ADAS settings as JSON through HttpRequestManager's websocket. Draw data reach the view
 * only as messages on its handler, posted under mLock so that attaching a view and posting data do
 * not interleave. Calibration is handled two ways: setAdasCalibration changes the local view,
 * while setCalibration sends the setting over the websocket.
 */
package com.car.control.adas;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.car.control.util.HttpRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ADAS {
    private static final String TAG = "ADAS";
    
    private static ADAS mADASInstance = null;
    private final Object mLock = new Object();
    /**
     * Last calibration applied to a view, reapplied whenever a new view is attached.
     */
    boolean mCalibration = false;
    
    private SVDraw mSVDraw = null;
    
    Context mContext;


    private ADAS(Context context){
    	mContext = context;
    }

    /**
     * Created on the first call with a non-null context; later contexts are ignored, and a null
     * context before creation yields null. The check is not synchronized.
     */
    public static ADAS getInstance(Context context) {
        if (mADASInstance == null && context != null) {
            mADASInstance = new ADAS(context);
        }

        return mADASInstance;
    }
    
    public void release(){
    	// Only drops the static reference, so the next getInstance builds a new object.
    	mADASInstance = null;
    }
    
    public void setSVDrawView(View sv){
    	synchronized(mLock){
            mSVDraw = (SVDraw)sv;
    	}

        // Restores the stored calibration on the new view; this runs outside the lock.
        setAdasCalibration(mCalibration);

    	Log.i(TAG, "SetSVDrawView mSVDraw = " + mSVDraw);
    }
    
    public void setDrawInfo(DrawInfo drawinfo){
    	synchronized(mLock){
	    	if(mSVDraw == null){
	    		return;
	    	}
	    	
	    	// Drops the update when the view's handler is not yet available instead of waiting for
	    	// it.
	    	Handler h = mSVDraw.getHandlerNoWait();
	    	if(h == null){
	    		Log.d(TAG, "SVDraw's handler is null, do nothing");
	    		return;
	    	}
	    	
	        if(mSVDraw != null){
	            Message m;
	        	
	            // The message code depends on mIsDraw: 2 while the view is not drawing, 1 while it
	            // is. The DrawInfo travels as the message object.
	            if(!mSVDraw.mIsDraw){
	            	m = mSVDraw.getHandler().obtainMessage();
	            	m.what = 2;
	            	m.obj = drawinfo;
	            	mSVDraw.getHandler().sendMessage(m);
	            }
	            else{
		            m = mSVDraw.getHandler().obtainMessage();
		            m.what = 1;
		            m.obj = drawinfo;
		            mSVDraw.getHandler().sendMessage(m);
	            }
	        }
    	}
    }
    
    public void setAdasCalibration(boolean cal){
        // With no view attached the value is not stored, so it will not be reapplied later.
        if (mSVDraw != null) {
            mSVDraw.setAdasCalibration(cal);
            mCalibration = cal;
        }
    }

    public void setCalibration(boolean cal){
        try {
			JSONObject param = new JSONObject();
			// Builds {"f":"set","adas":{"adas_calibration":cal}} and sends it as text.
			param.put("f", "set");

			JSONObject d = new JSONObject();
			d.put("adas_calibration", cal);

			param.put("adas", d);

			HttpRequestManager.instance().requestWebSocket(param.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    public void setConfigPoint(float x, float y){
        try {
            JSONObject param = new JSONObject();
            param.put("f", "set");

            JSONObject d = new JSONObject();
            // Coordinates are truncated toward zero, e.g. 12.7 becomes 12.
            d.put("adas_config_x", (int)x);
            d.put("adas_config_y", (int)y);

            param.put("adas", d);

            HttpRequestManager.instance().requestWebSocket(param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
