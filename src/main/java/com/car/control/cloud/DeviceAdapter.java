/*
 * Adapter that draws one row per DeviceItem. Each row shows the name or a placeholder, the serial
 * with online-state text, a tick for the default serial and a red dot for pending notifications of
 * the set type. Rename and delete buttons appear according to flags. Rows are recycled through
 * ViewHolder, and click listeners are built once per inflated row. Each listener finds its item
 * through the position that every getView stores in the row's tags. Rename saves the name in
 * default SharedPreferences under the serial, which CloudUtil reads when listing devices. Delete
 * asks WebSocketUtil to remove the bond only when an account is logged in.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.WebSocketUtil;
import com.car.control.carlife.OnConvertViewClickListener;
import com.mibevel.rearviewmirror.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    private static final String TAG = "Car_DeviceAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<DeviceItem> mDeviceItemList;
    /**
     * Compared with each serial using equals; the "" default matches only an item whose serial is
     * also empty.
     */
    private String mDefaultDevice = "";
    private boolean mShowRename = true;
    private boolean mShowDelete = true;
    /**
     * 0 turns the red dot off for every row.
     */
    private int mNotificationType = 0;

    public DeviceAdapter(Context context, List<DeviceItem> list) {
        mContext = context;
        // Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
        mDeviceItemList = list;
        mInflater = LayoutInflater.from(context);
    }

    public String getDefaultDevice() {
        return mDefaultDevice;
    }

    public void setDefaultDevice(String serial) {
        mDefaultDevice = serial;
    }

    public void setShowRename(boolean show) {
        mShowRename = show;
    }

    public void setShowDelete(boolean show) {
        mShowDelete = show;
    }

    public void setNotificationType(int type){
        this.mNotificationType = type;
    }

    @Override
    public int getCount() {
        return mDeviceItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DeviceItem item = this.mDeviceItemList.get(position);

        ViewHolder holder;
        // Listeners are attached only when a row is first inflated; recycled rows keep theirs and
        // get new positions through tags.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_item, null);
            holder = new ViewHolder();
            holder.mSerialView = (TextView) convertView.findViewById(R.id.device_serial);
            holder.mNameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.mDeleteButton = convertView.findViewById(R.id.device_delete);

            // positionIds[0] is used as the list index. The row's position is stored as a tag
            // under this same id on every getView.
            View.OnClickListener deleteViewListener = new OnConvertViewClickListener(convertView, R.id.device_delete) {
                @Override
                public void onClickCallBack(View registedView, int... positionIds) {
                    // Looked up at click time, so a recycled row acts on the item it currently
                    // shows.
                    final DeviceItem item = DeviceAdapter.this.mDeviceItemList.get(positionIds[0]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.msg_cloud_delete_device_title));
                    builder.setMessage(mContext.getString(R.string.msg_cloud_delete_device_msg));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CloudConfig.LoginUser curUser = CloudConfig.curUser();
                            // When not logged in, only a toast is shown and no removal is
                            // requested.
                            if (!curUser.isAccountLogined()) {
                                Toast.makeText(mContext, mContext.getString(R.string.msg_operation_need_login),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // mDeviceItemList is not changed here, so notifyDataSetChanged just
                            // redraws the same rows.
                            WebSocketUtil.getInstance().removeBond(item.getSerial(), null);
                            notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            };
            holder.mDeleteButton.setOnClickListener(deleteViewListener);

            holder.mRenameButton = convertView.findViewById(R.id.rename);
            View.OnClickListener renameViewListener = new OnConvertViewClickListener(convertView, R.id.rename) {
                @Override
                public void onClickCallBack(View registedView, int... positionIds) {
                    final DeviceItem item = DeviceAdapter.this.mDeviceItemList.get(positionIds[0]);
                    final EditText edittext = new EditText(mContext);
                    edittext.setSingleLine();
                    // Prefills the current name when there is one.
                    if (item.getName() != null) {
                        edittext.setText(item.getName());
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.setting_cloud_device_rename));
                    builder.setView(edittext);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty entry is saved as is; the row then shows the no_name text,
                            // and CloudUtil treats "" as no custom name.
                            String str = edittext.getText().toString();
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                            SharedPreferences.Editor ed = sp.edit();
                            // The serial is the preference key, the same key CloudUtil reads, so
                            // the name also shows in the device picker.
                            ed.putString(item.getSerial(), str);
                            ed.commit();
                            item.setName(str);
                            notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            };
            holder.mRenameButton.setOnClickListener(renameViewListener);

            holder.mSelectView = convertView.findViewById(R.id.device_select);
            holder.redView = convertView.findViewById(R.id.device_redpoint);

            // The holder goes in the untagged slot and the position under each button id. Both
            // branches update the positions so recycled rows point at their new item.
            convertView.setTag(holder);
            convertView.setTag(R.id.rename, position);
            convertView.setTag(R.id.device_delete, position);
        } else {
            holder = (ViewHolder) convertView.getTag();
            convertView.setTag(R.id.rename, position);
            convertView.setTag(R.id.device_delete, position);
        }

        // The dot shows only when a type is set and the notification manager reports a message of
        // that type for this serial.
        if(this.mNotificationType != 0
                && CarNotificationManager.instance().isDeviceHasMessageNotification(item.getSerial(), this.mNotificationType)){
            holder.redView.setVisibility(View.VISIBLE);
        }else
            holder.redView.setVisibility(View.INVISIBLE);

        String name = item.getName();
        if (name != null && name.length() > 0)
            holder.mNameView.setText(name);
        else
            holder.mNameView.setText(R.string.no_name);

        // Online states 1, 0 and 2 map to the online, offline and standby texts; any other value
        // sets no serial text.
        if(item.getOnline()==1)
            holder.mSerialView.setText(item.getSerial()+mContext.getString(R.string.setting_cloud_online));
        else if(item.getOnline() ==0)
            holder.mSerialView.setText(item.getSerial()+mContext.getString(R.string.setting_cloud_offline));
        else if(item.getOnline() ==2)
            holder.mSerialView.setText(item.getSerial()+mContext.getString(R.string.setting_cloud_standby));

        // Tick shown when this serial equals the default passed to setDefaultDevice.
        if (mDefaultDevice.equals(item.getSerial()))
            holder.mSelectView.setVisibility(View.VISIBLE);
        else
            holder.mSelectView.setVisibility(View.INVISIBLE);

        // INVISIBLE rather than GONE keeps the button's space, so rows line up whatever the flags
        // are.
        if (mShowDelete)
            holder.mDeleteButton.setVisibility(View.VISIBLE);
        else
            holder.mDeleteButton.setVisibility(View.INVISIBLE);

        if (mShowRename)
            holder.mRenameButton.setVisibility(View.VISIBLE);
        else
            holder.mRenameButton.setVisibility(View.INVISIBLE);

        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView mSerialView;
        TextView mNameView;
        View mDeleteButton;
        View mRenameButton;
        View mSelectView;
        View redView;
    }
}
