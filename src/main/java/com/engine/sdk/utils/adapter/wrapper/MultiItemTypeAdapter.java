/*
 * Delegates must be added before rows are shown, and their order matters because an earlier one
 * wins when several accept an item. Click handlers are attached once per holder and read the
 * listener at click time, so setOnItemClickListener may be called later. The item list is held by
 * reference, so a caller that changes it must notify the adapter itself.
 */
package com.engine.sdk.utils.adapter.wrapper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.engine.sdk.utils.adapter.base.ItemViewDelegate;
import com.engine.sdk.utils.adapter.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter whose rows are laid out and bound by ItemViewDelegates; the view type is
 * the index of the first delegate that accepts the item.
 */
public class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    private final Context mContext;
    /**
     * The same list the caller passed in; null counts as empty in getItemCount.
     */
    private List<T> mItems;
    /**
     * The index in this list is the view type, so reordering delegates after rows exist changes
     * what existing view types mean.
     */
    protected final List<ItemViewDelegate<T>> mDelegates = new ArrayList<>();
    protected OnItemClickListener mOnItemClickListener;

    public MultiItemTypeAdapter(Context context, List<T> datas) {
        mContext = context;
        mItems = datas;
    }

    public MultiItemTypeAdapter<T> addItemViewDelegate(ItemViewDelegate<T> delegate) {
        mDelegates.add(delegate);
        return this;
    }

    @Override
    public int getItemViewType(int position) {
        T item = mItems.get(position);
        for (int i = 0; i < mDelegates.size(); i++) {
            if (mDelegates.get(i).isForViewType(item, position)) return i;
        }
        // Every item needs a matching delegate; otherwise layout fails with this exception.
        throw new IllegalArgumentException("No ItemViewDelegate for item at position " + position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = ViewHolder.createViewHolder(mContext, parent,
                mDelegates.get(viewType).getItemViewLayoutId());
        // The position handed to the listener is the holder's position in the adapter the
        // RecyclerView shows, so it counts any header rows in front of the items.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The position may be RecyclerView.NO_POSITION if the row is being removed.
                    mOnItemClickListener.onItemClick(v, holder, holder.getAdapterPosition());
                }
            }
        });
        holder.getConvertView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a listener the long press is not consumed.
                return mOnItemClickListener != null
                        && mOnItemClickListener.onItemLongClick(v, holder, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binds with the delegate picked by the holder's view type, the same one getItemViewType
        // chose.
        mDelegates.get(holder.getItemViewType()).convert(holder, mItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public List<T> getDatas() {
        return mItems;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }
}
