package com.mibevel.rearviewmirror.ui.collisionwarn.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type.MsgInfo;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudConfig;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.app.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter showing alarm messages with an optional checkbox selection mode. mSelected is a
 * flag array kept parallel to mMsgItemList by index: add shifts it, updateList resets it,
 * notifyDataSetChanged grows it when the list has outgrown it, and removeSelected walks it to
 * delete checked messages from the list, the notification manager and cloud storage. getView fills
 * each row from the message's JSON content, its sender (or a nickname stored in default
 * SharedPreferences under that sender) and its send time.
 */
public class WarnMsgAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so add and removeSelected change the caller's list as well.
     */
    private List<MsgInfo> mMsgItemList ;
    /**
     * One selection flag per list index; it can lag behind the list's size, which is why getView
     * checks the index against its length.
     */
    private boolean[] mSelected ;
    private boolean mSelectMode = false;
    private LayoutInflater mInflater;
    SharedPreferences mSharedPreferences;

    public WarnMsgAdapter(Context c, List<MsgInfo> list){
        super();
        mMsgItemList = list;
        mSelected = new boolean[list.size()];
        mInflater = LayoutInflater.from(c);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public List<MsgInfo> getList() {
        return mMsgItemList;
    }

    /**
     * Inserts mi and rebuilds the flags: indices before position keep their flag, the new slot is
     * false, and later ones move up by one. Example: flags [T,F,T] with position 1 give [T,F,F,T].
     * Appending at the old size never reaches the equal branch, so the new last slot just stays
     * false. No refresh is triggered here.
     */
    public void add(int position, MsgInfo mi){
        mMsgItemList.add(position, mi);
        boolean bak[] = mSelected;
        mSelected = new boolean[mMsgItemList.size()];
        for(int i = 0; i < bak.length; i++){ //插入位置之前的项不变，之后的项都向后移一个位置
            if( i < position)
                mSelected[i] = bak[i];
            else if( i == position){
                mSelected[i] = false; //新插入的项未选中
                mSelected[i + 1] = bak[i];
            }else
                mSelected[i + 1] = bak[i];
        }
    }

    /**
     * Replaces the list and clears every selection, then refreshes.
     */
    public void updateList(List<MsgInfo> list){
        mMsgItemList = list;
        mSelected = new boolean[list.size()];
        notifyDataSetChanged();
    }

    /**
     * For each checked index it clears the message's notification, deletes its row by dbRowId when
     * cloud storage is available, and drops it from the list; the final updateList resizes and
     * clears the flags and refreshes the view.
     */
    public void removeSelected(){
        CloudStorage cs = CloudConfig.getCloudStorage();
        for(int i = mSelected.length - 1; i >= 0;  i--){//因为remove会改变item的index，所以从大向小删除
            if(mSelected[i]){
                MsgInfo mi = mMsgItemList.get(i);
                CarNotificationManager.instance().removeMessageNotification(mi);
                if(cs != null){
                    cs.delOneMsg( mi.dbRowId);
                }
                mMsgItemList.remove(i);
                mSelected[i] = false;
            }
        }
        updateList(mMsgItemList);
    }

    @Override
    public void notifyDataSetChanged(){
        // The array only ever grows, with set flags copied to the same index; if the list is
        // shorter than the array, the old array is kept. Example: flags [T,F] with four items
        // become [T,F,F,F].
        if(mMsgItemList.size() > mSelected.length){
            boolean[] bak = mSelected;
            mSelected = new boolean[mMsgItemList.size()];
            for(int i = 0; i < bak.length; i++){
                if(bak[i])
                    mSelected[i] = true;
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMsgItemList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return mMsgItemList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The position doubles as the id, so ids shift after inserts or removals.
        return arg0;
    }

    public boolean isSelectMode(){
        return mSelectMode;
    }

    public void setSelectMode(boolean mode){
        mSelectMode = mode;
        notifyDataSetChanged();
    }

    public void setSelect(int position, boolean selected){
        mSelected[position] = selected;
        notifyDataSetChanged();
    }

    public void toggleSelect(int position){
        mSelected[position] = !mSelected[position];
        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty list, since no flag is false.
     */
    public boolean isSelectAll(){
        for(int i = 0; i < mSelected.length; i++){
            if(!mSelected[i])
                return false;
        }
        return true;
    }

    public void setSelectAll(boolean selected){
        for(int i = 0; i < mSelected.length; i++){
            mSelected[i] = selected;
        }
        notifyDataSetChanged();
    }
    /**
     * sendTime is in seconds, and times 1000 gives the milliseconds Date expects; it is formatted
     * in the default time zone. Example: 1 becomes 1000 ms, one second after the epoch.
     */
    private String getHumanTime(long sendTime) {
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        String formatTimeString = formatter.format(new Date(sendTime*1000));
        return formatTimeString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup par) {
        MsgInfo item = mMsgItemList.get(position);
        Log.d("WarnMsgAdapter", "getview==" + item.toString());

        if(convertView == null){
            convertView = mInflater.inflate(R.layout.warn_msg_item, null);

        }
        // Freshly inflated rows have no tag, so the holder is built once per row view and reused
        // when the view is recycled.
        ViewHolder holder = (ViewHolder)convertView.getTag();
        if(holder == null){
            holder = new ViewHolder();
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.select_box);
            holder.mDevModel = (TextView) convertView.findViewById(R.id.devmodel);
            holder.mAlarmTime = (TextView) convertView.findViewById(R.id.alarmtime);
            holder.mText = (TextView) convertView.findViewById(R.id.alarmevent);
            holder.redView = (View) convertView.findViewById(R.id.message_redpoint);
            holder.thum=(ImageView)convertView.findViewById(R.id.img_thumbnail);
            holder.address=(TextView)convertView.findViewById(R.id.alaraddress);
            holder.devices=(TextView)convertView.findViewById(R.id.alardevice);
            holder.alaredate=(TextView)convertView.findViewById(R.id.alardate);
            convertView.setTag(holder);
        }
        String imgurl = null;
        String videourl=null;
        int alarmtype=-1;
        // optString gives an empty string for missing keys and optInt gives 0, so alarmtype stays
        // -1 only when the content is not valid JSON.
        try {
            JSONObject jso = new JSONObject(item.content);
            String text = jso.optString("text");
            imgurl = jso.optString("imgurl");
            videourl=jso.optString("videourl");
            alarmtype=jso.optInt("alarmType");
            holder.address.setText(text);
        } catch (JSONException e) {
            holder.address.setText("");
            e.printStackTrace();
        }
        holder.devices.setText(item.from);

        holder.alaredate.setText(getHumanTime(item.sendTime));
        // Type 11 loads the thumbnail from videourl; every other type, including unparsable
        // content, uses imgurl.
        if (alarmtype==11){
            Glide.with(MyApplication.getInstance())
                    .load(videourl)
                    .placeholder( R.drawable.thumbnail_default )
                    .error( R.drawable.thumbnail_default )
                    .centerCrop()
                    .into( holder.thum );
        }else {
            Glide.with(MyApplication.getInstance())
                    .load(imgurl)
                    .placeholder( R.drawable.thumbnail_default )
                    .error( R.drawable.thumbnail_default )
                    .centerCrop()
                    .into( holder.thum );
        }

        // The red dot shows while the notification manager still holds the message; removeSelected
        // clears it there.
        boolean isRed = CarNotificationManager.instance().isMessageInNotification(item);
        if(isRed){
            holder.redView.setVisibility(View.VISIBLE);
        }else{
            holder.redView.setVisibility(View.GONE);
        }

        String nickName = mSharedPreferences.getString(item.from, null);
        if(nickName != null && nickName.length() > 0){
            holder.mDevModel.setText(nickName);
        }else{
            holder.mDevModel.setText(item.from);
        }
        holder.mAlarmTime.setText(getHumanTime(item.sendTime));
        // The content is parsed a second time to fill the event text, with the same empty-string
        // fallback.
        try {
            JSONObject jso = new JSONObject(item.content);
            String text = jso.optString("text");
            holder.mText.setText(text);
        } catch (JSONException e) {
            holder.mText.setText("");
            e.printStackTrace();
        }

        if(mSelectMode){
            boolean select = false;
            // Guards against the list having outgrown the flag array; such rows show as unchecked.
            if(position < mSelected.length)
                select = mSelected[position];
            holder.mCheckBox.setVisibility(View.VISIBLE);
            holder.mCheckBox.setChecked(select);
        }else{
            holder.mCheckBox.setVisibility(View.GONE);
        }

        return convertView;

    }

    private class ViewHolder{
        CheckBox mCheckBox;
        TextView mDevModel;
        TextView mAlarmTime;
        TextView mText;
        View redView;
        ImageView thum;
        TextView address;
        TextView devices;
        TextView alaredate;
    }
}
