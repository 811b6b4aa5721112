/*
 * Lists the devices bound to the account and keeps their online state current. At creation the
 * list is filled from CloudStorage's device list, and a CloudCallback registered with
 * WebSocketUtil then replaces the list or updates single items until onDestroy unregisters it.
 * Each item shows a name saved locally in default SharedPreferences under its serial, if that name
 * is non-empty. A scan result returned for request code 1 is parsed and the serial is passed to
 * DeviceView.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.car.cloud.CloudCallback;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

public class BondActivity extends BaseActivity {
    private static final String TAG = "CarSvc_BondActivity";
    /**
     * The same list object is given to DeviceView; the callbacks change it in place and then ask
     * the view to refresh.
     */
    private List<DeviceItem> mDeviceItemList = new ArrayList<DeviceItem>();
    private DeviceView mDeviceView;
    private CloudCallback mCloudCallback = new CloudCallback() {

        @Override
        public void onDeviceBondlist(ArrayList<Type.DeviceInfo> list) {
            Log.i(TAG, "onDeviceBondlist,list = " + list);
            mDeviceItemList.clear();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BondActivity.this);
            for (Type.DeviceInfo di : list)
            {
                DeviceItem item = new DeviceItem(null, di.serial);
                String name = sp.getString(di.serial, "");
                if(!name.equals(""))
                {
                    item.setName(name);
                }
                item.setOnline(di.online);
                mDeviceItemList.add(item);
            }
            mDeviceView.refreshItemList();
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onDeviceStatus(String serialNum, int onLine) {
            Log.i(TAG, "serialNum = " + serialNum + ", onLine = " + onLine);
            for (DeviceItem item : mDeviceItemList)
            {
                if(item.getSerial().equals(serialNum))
                {
                    item.setOnline(onLine);
                }
            }
            mDeviceView.notifyDataSetChanged();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond);

        ActionBar actionBar = getActionBar();
        
        if(actionBar != null)
        {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            
            BaseActivity.setActionBarMidtitleAndUpIndicator(this, 
                    getString(R.string.device_fragment));
        }
        
        mDeviceView = (DeviceView)findViewById(R.id.bond_device);

        CloudStorage cs = CloudConfig.getCloudStorage();
        // Without storage the list stays empty and DeviceView is never given it.
        if(cs != null)
        {
            List<Type.DeviceInfo> deviceList = cs.getDeviceList();
            mDeviceItemList.clear();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            for (Type.DeviceInfo di : deviceList)
            {
                DeviceItem item = new DeviceItem(null, di.serial);
                String name = sp.getString(di.serial, "");
                if(!name.equals(""))
                {
                    item.setName(name);
                }
                item.setOnline(di.online);
                mDeviceItemList.add(item);
            }
            mDeviceView.setDeviceItemList(mDeviceItemList);
        }

        // Registered only after mDeviceView is set, so callbacks can refresh it.
        WebSocketUtil.getInstance().registerCallback(mCloudCallback);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Pairs with the registration in onCreate so the callback stops once the activity is gone.
        WebSocketUtil.getInstance().unregisterCallback(mCloudCallback);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_bond, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Both the skip item and the home arrow close the activity.
        if (id == R.id.bond_skip || id == android.R.id.home) 
        {
            finish();
        }
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
        // Request code 1 carries the scan text in the "result" extra.
        if(requestCode == 1 && resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras(); 
            Log.i(TAG, bundle.getString("result"));
            String scanResult = bundle.getString("result");
            if(scanResult.startsWith("http"))
            {
                // Compares the whole remainder after the first "online=" with "0":
                // "...?sn=ABC&online=0" shows the offline dialog, while "online=1" falls through
                // to the branches below.
                if(scanResult.indexOf("online=") != -1 && 
                        scanResult.substring(scanResult.indexOf("online=")+"online=".length()).equals("0"))
                {
                    Log.w(TAG, "please check your device network !!!");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);  
                    builder.setTitle(R.string.device_offline_title);  
                    builder.setMessage(R.string.device_offline);  
                    builder.setPositiveButton(R.string.ok, null);  
                    builder.create().show();
                }
                else if(scanResult.indexOf("?sn=") != -1 && scanResult.indexOf("&online") != -1)
                {
                    // Takes the text between "?sn=" and the first "&", so "...?sn=ABC&online=1"
                    // gives "ABC".
                    mDeviceView.setScanResult(scanResult.substring(scanResult.indexOf("?sn=")+"?sn=".length(), scanResult.indexOf("&")));
                }
                else if(scanResult.indexOf("?sn=") != -1 && scanResult.indexOf("&online") == -1)
                {
                    // Without "&online", everything after "?sn=" is the serial.
                    mDeviceView.setScanResult(scanResult.substring(scanResult.indexOf("?sn=")+"?sn=".length()));
                }
                else
                {
                    Toast.makeText(this, getString(R.string.setting_bond_device_nodevice), 
                            Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // A result that does not start with "http" is passed on unchanged as the serial.
                mDeviceView.setScanResult(scanResult);
            }
        } 
    } 
}
