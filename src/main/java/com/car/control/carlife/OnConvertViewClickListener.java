package com.car.control.carlife;

import android.view.View;

/**
 * Click listener for views inside a recycled list row. The row keeps its current position in
 * tags; at click time the tags named by tagKeys are read and handed to onClickCallBack, so a
 * listener made once per row always sees the position the row shows now.
 */
public abstract class OnConvertViewClickListener implements View.OnClickListener {
	private View mConvertView;
	private int[] mTagKeys;

	public OnConvertViewClickListener(View convertView, int... tagKeys) {
		mConvertView = convertView;
		mTagKeys = tagKeys;
	}

	@Override
	public void onClick(View v) {
		int[] positions = new int[mTagKeys.length];
		for (int i = 0; i < mTagKeys.length; i++) {
			positions[i] = (Integer) mConvertView.getTag(mTagKeys[i]);
		}
		onClickCallBack(v, positions);
	}

	public abstract void onClickCallBack(View clicked, int... positions);
}
