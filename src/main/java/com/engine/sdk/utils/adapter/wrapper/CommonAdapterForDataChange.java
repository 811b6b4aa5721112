/*
 * Adds list-editing methods to a single-layout RecyclerView adapter. Each method edits mDatas in
 * place and then sends the matching change notification. Methods named with a head allow for one
 * header row before the data, so they shift notified positions by one. Subclasses implement only
 * convert, which is reached through the one delegate the constructor registers.
 */
package com.engine.sdk.utils.adapter.wrapper;

import android.content.Context;
import android.view.LayoutInflater;

import com.engine.sdk.utils.CollectionUtils;
import com.engine.sdk.utils.adapter.base.ItemViewDelegate;
import com.engine.sdk.utils.adapter.base.ViewHolder;

import java.util.List;

import org.mym.plog.PLog;

/**
 * 包含了对数据移除和添加的方法
 */
public abstract class CommonAdapterForDataChange<T> extends MultiItemTypeAdapter<T> {

    /**
     * The constructor's list itself, not a copy, so edits here change the caller's list.
     */
    public List<T> mDatas;

    /**
     * 清空 以前的数据 添加新数据
     */
    public void setList(List<T> datas) {
        // mDatas is empty when append runs, so non-empty datas always gets a full refresh; empty
        // datas leaves the list cleared without notifying.
        mDatas.clear();
        append(datas);
    }

    /**
     * 添加到尾部
     */
    public void append(List<T> datas) {
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        // Size before adding; the insert range starts at it, e.g. 5 old items and 3 new
        // notify positions 5 to 7.
        int positionStart = mDatas.size();
        int itemCount = datas.size();
        mDatas.addAll(datas);
        if (positionStart > 0 && itemCount > 0) {
            notifyItemRangeInserted(positionStart, itemCount);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * 添加到头部
     */
    public void appendHead(List<T> datas) {
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        // The old size only picks between a range insert and a full refresh; the new items take
        // positions 0 to itemCount - 1.
        int positionStart = mDatas.size();
        int itemCount = datas.size();
        mDatas.addAll(0, datas);
        if (positionStart > 0 && itemCount > 0) {
            notifyItemRangeInserted(0, itemCount);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * datas must not be null: size() is read with no empty check. With 5 old items the range
     * starts at position 6.
     */
    public void appendHasHead(List<T> datas) {
        int positionStart = mDatas.size();
        int itemCount = datas.size();
        mDatas.addAll(datas);
        if (positionStart > 0 && itemCount > 0) {
            notifyItemRangeInserted(positionStart + 1, itemCount);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Position 3 removes list index 2; with 5 items before, 4 remain and positions 3 to 4 are
     * rebound (4 - 3 + 1 = 2).
     */
    public void removehasHead(int position) {
        mDatas.remove(position - 1);
        notifyItemRemoved(position);
        if (position - 1 != mDatas.size()) {
            notifyItemRangeChanged(position, mDatas.size() - position + 1);
        }
    }

    /**
     * Rebinds the rows that moved up: removing position 1 of 5 leaves 4 and rebinds positions 1 to
     * 3, while removing the last item sends no range change.
     */
    public void remove(int position) {
        mDatas.remove(position);
        notifyItemRemoved(position);
        PLog.e("" + position);
        PLog.e("" + mDatas.size());
        if (position != mDatas.size()) {
            notifyItemRangeChanged(position, mDatas.size() - position);
        }
    }

    public void clear() {
        if (mDatas.size() > 0) {
            mDatas.clear();
            notifyDataSetChanged();
        }

    }

    /**
     * 仅仅移除数据
     */
    public void removeAllData() {
        // Sends no notification, so the caller has to notify the adapter itself.
        if (mDatas.size() > 0) {
            mDatas.clear();
        }
    }

    /**
     * 获取 最后的位置
     */
    public int getLastPosition() {
        return mDatas.size();
    }

    /**
     * 获取 最后一条数据
     */
    public T getLastItem() {
        // Reads index -1 and throws on an empty list.
        return mDatas.get(getLastPosition() - 1);
    }

    /**
     * 获取 第一条数据
     */
    public T getFirstItem() {
        return mDatas.get(0);
    }

    public CommonAdapterForDataChange(final Context context, final int layoutId, List<T> datas) {
        super(context, datas);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mDatas = datas;

        // This delegate matches every item, so all rows use layoutId and bind through convert.
        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, int position) {
                CommonAdapterForDataChange.this.convert(holder, t, position);
            }
        });
    }

    protected Context mContext;
    protected int mLayoutId;
    protected LayoutInflater mInflater;

    protected abstract void convert(ViewHolder holder, T item, int position);

}
