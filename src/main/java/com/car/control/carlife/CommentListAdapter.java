/*
 * Builds each comment row from the caller's list and reuses row views through a ViewHolder kept in
 * the view's tag. A reply gets a formatted "@" prefix, and the avatar loads through Glide with the
 * default head image as placeholder and on error. The time runs on a scale from minutes to a full
 * date, using PostListAdapter's formatters. A delete goes through the Forum given at construction
 * and carries the row position as it was when the row was last bound.
 */
package com.car.control.carlife;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.car.common.util.DateUtils;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Comment;
import com.car.control.share.Forum;
import com.mibevel.rearviewmirror.R;

import java.util.List;

/**
 * Comments of one post, over the caller's list. Each row shows the author, avatar, the "@name"
 * prefix of a reply, the text and a relative time. The signed-in user's own comments get a delete
 * button, which asks the forum to delete after a confirmation; the caller removes the row when
 * the forum answers.
 */
public class CommentListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private Forum mForum;
	/**
	 * Held by reference and not copied, so the caller's edits show after notifyDataSetChanged.
	 */
	private List<Comment> mList;

	public CommentListAdapter(Context context, Forum forum, List<Comment> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mForum = forum;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a row before them is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Comment comment = mList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_list_item, null);
		}

		// A recycled view already carries its holder, so the findViewById lookups run once per
		// inflated view.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.author = (TextView) convertView.findViewById(R.id.comment_author);
			holder.msg = (TextView) convertView.findViewById(R.id.comment_msg);
			holder.time = (TextView) convertView.findViewById(R.id.comment_time);
			holder.authorimg = (ImageView) convertView.findViewById(R.id.comment_authorimg);
			holder.delete = convertView.findViewById(R.id.comment_delete);
			convertView.setTag(holder);
		}

		holder.author.setText(comment.author);
		String msg = "";
		// A non-zero at marks a reply: atauthor fills the comment_at format, and the message reads
		// as that prefix followed by the text.
		if (comment.at != 0) {
			msg += String.format(mContext.getString(R.string.comment_at), comment.atauthor);
		}
		holder.msg.setText(msg + comment.msg);
		Glide.with(mContext).load(comment.authorimg).placeholder(R.drawable.head_img).error(R.drawable.head_img).override(200, 200).into(holder.authorimg);

		// Age in seconds, taking comment.time as Unix seconds. Under 120 s shows the inside2 text,
		// and under an hour the minutes, so 750 s gives 12 plus the inside60 text. Older comments
		// are checked against the start of today, then of yesterday, and anything earlier shows a
		// full local time.
		long interval = System.currentTimeMillis() / 1000 - comment.time;
		if (interval < 2 * 60) {
			holder.time.setText(mContext.getString(R.string.post_view_time_inside2));
		} else if (interval < 60 * 60) {
			holder.time.setText(interval / 60 + mContext.getString(R.string.post_view_time_inside60));
		} else if (comment.time > DateUtils.getTodayBeginTimestamp()) {
			holder.time.setText(mContext.getString(R.string.post_view_time_insidetoday) + PostListAdapter.getLocalTime(comment.time));
		} else if (comment.time > DateUtils.getYesterdayBeginTimestamp()) {
			holder.time.setText(mContext.getString(R.string.post_view_time_insideyesterday) + PostListAdapter.getLocalTime(comment.time));
		} else {
			holder.time.setText(PostListAdapter.getLocalTime2(comment.time));
		}

		// Only the signed-in cloud user's own comments, matched by author id, get the button. The
		// else branch hides it again because a recycled row may still carry a visible one.
		final CloudConfig.LoginUser user = CloudConfig.curUser();
		if (user.isCloudLogin() && comment.authorid == user.authorid) {
			holder.delete.setVisibility(View.VISIBLE);
			// Captured on each bind, and the listener is replaced on each bind, so a recycled row
			// sends its current position.
			final int pos = position;
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.quit_title)
							.setMessage(R.string.delete_comment_confirm)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The row is not removed here; the forum request carries the
									// post, the comment and the position for its answer.
									mForum.requestCommentDel(user.unionid, comment.postid, comment.commentid, pos);
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.show();
				}
			});
		} else {
			holder.delete.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView author;
		TextView msg;
		TextView time;
		ImageView authorimg;
		View delete;
	}
}
