package com.car.control.carlife;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.car.cloud.Type;
import com.car.common.util.DateUtils;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.share.Attachment;
import com.mibevel.rearviewmirror.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter over a caller-owned list, kept by reference. Changes to that list appear after
 * notifyDataSetChanged.
 */
public class MessageAdapter extends BaseAdapter{
    private static final int TYPE_VIDEO = 1;       //视频
    private static final int TYPE_PHOTO = 2;        //图片
    /**
     * Query suffixes appended to media URLs to request 300x300 thumbnails. The video one asks for
     * a frame at offset 3.
     */
    private static final String QINIU_VIDEOVIEW_PARAM = "?vframe/jpg/offset/3/w/300/h/300";
    private static final String QINIU_PHOTOVIEW_PARAM = "?imageView2/1/w/300/h/300";
    /**
     * Input is epoch seconds, scaled to milliseconds; for example, 90 becomes Date(90000).
     */
    public static final String getLocalTime(long todaySeconds) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm",
                java.util.Locale.US);
        return df.format(new Date(todaySeconds * 1000));
    }
    public static final String getLocalTime2(long todaySeconds) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                java.util.Locale.US);
        return df.format(new Date(todaySeconds * 1000));
    }
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Type.MsgInfo> mMsgItemList;

    public MessageAdapter(Context c, List<Type.MsgInfo> list) {
        mContext = c;
        mMsgItemList = list;
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return mMsgItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMsgItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Type.MsgInfo item = mMsgItemList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.carlife_message_item, null);
        }

        // Views inflated here carry no tag, so the holder is built once per view and reused when
        // it is recycled.
        ViewHolder holder = (ViewHolder)convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.author = (TextView)convertView.findViewById(R.id.carlife_message_author); /* public name */
            holder.msg= (TextView)convertView.findViewById(R.id.carlife_message_msg); /* post desc */
            holder.time= (TextView)convertView.findViewById(R.id.carlife_message_time); /* post time info */
            holder.authorimg = (ImageView)convertView.findViewById(R.id.carlife_message_authorimg); /* public head img */
            holder.redView = (ImageView)convertView.findViewById(R.id.carlife_message_redpoint);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.carlife_message_thumbnail);
            convertView.setTag(holder);
        }

        String msg = "";
        // A non-zero at prefixes the text with the formatted name being replied to.
        if (item.at != 0) {
            msg += String.format(mContext.getString(R.string.comment_at), item.atauthor);  //在回复别人
        }
        holder.author.setText(item.author); /* public name */
        msg += item.msg;
        holder.msg.setText(msg);
        /////////加载头像
        Glide.with(mContext).load(item.authorimg).placeholder(R.drawable.head_img).error(R.drawable.head_img).override(200,200).into(holder.authorimg);

        ///////显示距离当前时间
        long postTimeInterval = System.currentTimeMillis() / 1000 - item.sendTime;
        // Values are in seconds; a future sendTime gives a negative interval and lands here.
        if (postTimeInterval < 2*60) { //120秒内
            holder.time.setText(mContext.getString(R.string.post_view_time_inside2));
        } else if (postTimeInterval >= 2*60 && postTimeInterval < 60*60) { //60分钟内
            // Example: 300 s shows "5" followed by the minutes suffix.
            holder.time.setText(postTimeInterval / 60 + mContext.getString(R.string.post_view_time_inside60));
        } else {
            // Older than an hour: today and yesterday show HH:mm with a prefix; anything earlier
            // shows the full date.
            if (item.sendTime > DateUtils.getTodayBeginTimestamp())  {//今天
                holder.time.setText(mContext.getString(R.string.post_view_time_insidetoday) + getLocalTime(item.sendTime));
            } else if (item.sendTime > DateUtils.getYesterdayBeginTimestamp()) { //昨天
                holder.time.setText(mContext.getString(R.string.post_view_time_insideyesterday)+ getLocalTime(item.sendTime));
            } else {
                holder.time.setText(getLocalTime2(item.sendTime));
            }
        }

        if (CarNotificationManager.instance().isMessageInNotification(item)) {
            holder.redView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the red point's space so rows stay aligned.
            holder.redView.setVisibility(View.INVISIBLE);
        }

        ////////加载缩略图
        if (item.atts.size() > 0) {
            String imageUrlThumb = "";
            Attachment att = item.atts.get(0);
            final int type = att.type;
            // A message thumbnail URL takes precedence. Otherwise the first attachment's type
            // picks the suffix, and any other type leaves the URL empty.
            if (item.thumburl != null && item.thumburl.length() > 0) { //有缩略图
                imageUrlThumb = item.thumburl + QINIU_PHOTOVIEW_PARAM;
            } else {
                if (type == TYPE_PHOTO) {
                    imageUrlThumb = att.url + QINIU_PHOTOVIEW_PARAM;
                } else if (type == TYPE_VIDEO){
                    imageUrlThumb = att.url + QINIU_VIDEOVIEW_PARAM;
                }
            }

            if (imageUrlThumb.length() > 0) {  //防止视频和图片同时没有的情况
                Glide.with(mContext).load(imageUrlThumb).placeholder(R.drawable.thumbnail_default).error(R.drawable.thumbnail_default).centerCrop().into(holder.thumbnail);
            } else {
                // Every branch sets an image, so a recycled row never keeps the previous row's
                // thumbnail.
                holder.thumbnail.setImageResource(R.drawable.thumbnail_default);
            }
        } else {
            holder.thumbnail.setImageResource(R.drawable.thumbnail_default);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView author;
        TextView msg;
        TextView time;
        ImageView authorimg;
        ImageView redView;
        ImageView thumbnail;
    }

}
