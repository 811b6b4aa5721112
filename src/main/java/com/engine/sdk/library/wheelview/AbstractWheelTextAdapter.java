/*
 * Base for wheel adapters whose items are text; a subclass supplies the item count and
 * getItemText. getItem creates or reuses an item view, finds its TextView and remembers it in
 * arrayList. It then fills in the text and colours the item by whether its index equals
 * currentIndex. itemResourceId and itemTextResourceId choose the item layout and the TextView
 * inside it. Registered DataSetObservers are told of changes when notifyDataChangedEvent is
 * called.
 */
package com.engine.sdk.library.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter whose items are text: each item view is the given item layout (or a plain
 * TextView) showing getItemText. The item at the current index is drawn dark, the rest grey.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    /**
     * As an item layout this means: build a plain TextView in code and style it with
     * configureTextView.
     */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
    /**
     * As an item layout this means no view at all; as a text resource it means the item view
     * itself is the TextView.
     */
    protected static final int NO_RESOURCE = 0;
    public static final int DEFAULT_TEXT_COLOR = 0xFF4A4A4A;
    public static final int OTHER_TEXT_COLOR = 0xFFB3B3B3;
    public static final int DEFAULT_TEXT_SIZE = 14;

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId = TEXT_VIEW_ITEM_RESOURCE;
    protected int itemTextResourceId = NO_RESOURCE;
    /**
     * Changing it does not recolour existing views; colours update the next time getItem binds
     * them.
     */
    private int currentIndex;
    /**
     * Each TextView is added once, since reused views are checked with contains.
     */
    private final ArrayList<View> arrayList = new ArrayList<>();
    private List<DataSetObserver> datasetObservers;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The item TextViews created so far. */
    public ArrayList<View> getArrayList() {
        return arrayList;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Indexes outside 0..count-1 yield null instead of a view.
        if (index < 0 || index >= getItemsCount()) return null;
        if (convertView == null) convertView = getView(itemResourceId, parent);
        TextView textView = getTextView(convertView, itemTextResourceId);
        if (textView != null) {
            if (!arrayList.contains(textView)) arrayList.add(textView);
            CharSequence text = getItemText(index);
            textView.setText(text == null ? "" : text);
            // Only TextViews built in code get the default style; inflated layouts keep their own,
            // but every item gets the colour below.
            if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) configureTextView(textView);
            textView.setTextColor(index == currentIndex ? DEFAULT_TEXT_COLOR : OTHER_TEXT_COLOR);
        }
        return convertView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) convertView = getView(itemResourceId, parent);
        if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE && convertView instanceof TextView) {
            configureTextView((TextView) convertView);
        }
        return convertView;
    }

    /**
     * setTextSize(float) takes scaled pixels, so 14 follows the user's font scale.
     */
    protected void configureTextView(TextView view) {
        view.setTextColor(DEFAULT_TEXT_COLOR);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(DEFAULT_TEXT_SIZE);
        view.setLines(1);
    }

    private TextView getTextView(View view, int textResource) {
        // With no text resource the view must itself be a TextView; otherwise no text is bound.
        if (textResource == NO_RESOURCE && view instanceof TextView) return (TextView) view;
        if (textResource != NO_RESOURCE) return view.findViewById(textResource);
        return null;
    }

    private View getView(int resource, ViewGroup parent) {
        if (resource == TEXT_VIEW_ITEM_RESOURCE) return new TextView(context);
        if (resource == NO_RESOURCE) return null;
        return inflater.inflate(resource, parent, false);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (datasetObservers == null) datasetObservers = new ArrayList<>();
        datasetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (datasetObservers != null) datasetObservers.remove(observer);
    }

    /** Tells the wheels showing this adapter that its items changed. */
    protected void notifyDataChangedEvent() {
        if (datasetObservers != null) {
            // Iterates over a copy so an observer may unregister itself inside onChanged.
            for (DataSetObserver observer : new ArrayList<>(datasetObservers)) observer.onChanged();
        }
    }
}
