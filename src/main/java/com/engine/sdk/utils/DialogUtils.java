/*
 * Shows and hides one shared waiting dialog: a rounded white card with a soft shadow, holding a
 * spinning red progress ring and an optional message of up to two lines. The static waitDialog
 * field holds the current instance. showProgressDialog builds the dialog on first use and reuses
 * it afterwards. Both dismissProgressDialog and the dialog's own dismiss clear the field, so the
 * next show builds a fresh dialog with the context passed then.
 */
package com.engine.sdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.engine.sdk.widget.view.CircularProgressView;

public class DialogUtils {

    public static void showProgressDialog(Context context) {
        showProgressDialog(context, null, true);
    }

    /**
     * 显示等待对话框
     *
     * @see #showProgressDialog(Context, CharSequence, boolean)
     */
    public static void showProgressDialog(Context context, CharSequence message) {
        showProgressDialog(context, message, true);
    }

    /**
     * 显示等待对话框
     *
     * @param context    上下文对象
     * @param message    显示文本
     * @param cancelable 是否能点击空白和返回取消
     * @see #dismissProgressDialog()
     */
    public static void showProgressDialog(Context context, CharSequence message, boolean cancelable) {
        // An existing dialog is reused, so a later call's context and cancelable value take effect
        // only after a dismiss. A null or empty message hides the text line.
        if (waitDialog == null) waitDialog = new WaitDialog(context, cancelable);
        waitDialog.show(message);
    }

    /**
     * 关闭等待对话框
     *
     * @see #showProgressDialog(Context, CharSequence, boolean)
     */
    public static void dismissProgressDialog() {
        // If the dialog is already hidden, dismiss is skipped and only the reference is dropped.
        if (waitDialog != null) {
            if (waitDialog.isShowing()) waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Shared instance; it keeps a reference to the context it was built with until it is cleared.
     */
    private static WaitDialog waitDialog;

    private static class WaitDialog extends Dialog {
        private Context context;
        private CircularProgressDrawable progressDrawable;
        private CircularProgressView progressView;
        private TextView textView;

        WaitDialog(Context context, boolean cancelable) {
            super(context);
            this.context = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Order matters: setCanceledOnTouchOutside(true) also turns cancelable on, so
            // setCancelable must come after it for a false value to take effect.
            setCanceledOnTouchOutside(true);
            setCancelable(cancelable);
            // The shadow is drawn outside the card, so the card is inset by shadowRadius on every
            // side and the padding adds that inset back.
            int bgRadius = ScreenUtils.dip2px(12);
            final int shadowRadius = ScreenUtils.dip2px(12);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            paint.setColor(Color.WHITE);
            // Blur radius shadowRadius, no offset, translucent black.
            paint.setShadowLayer(shadowRadius, 0, 0, 0x35000000);
            LinearLayout linearLayout = new LinearLayout(context) {
                private RectF rectF = new RectF();

                @Override
                protected void onDraw(Canvas canvas) {
                    // Draws only the card; the ring and text are drawn after onDraw by the normal
                    // child dispatch.
                    canvas.drawRoundRect(rectF, bgRadius, bgRadius, paint);
                }

                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    // Insets the card so the blurred shadow stays inside the view bounds; a
                    // 200x150 px view with a 36 px shadow gets a card from (36,36) to (164,114).
                    rectF.set(shadowRadius, shadowRadius, getWidth() - shadowRadius, getHeight() - shadowRadius);
                }
            };
            // Software layer because setShadowLayer on shapes is not rendered with hardware
            // acceleration on older API levels.
            linearLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // LinearLayout skips onDraw by default; this enables the card drawing.
            linearLayout.setWillNotDraw(false);
            // Padding is 30 dp plus the shadow inset, so the content sits 30 dp inside the visible
            // card edge.
            int l = ScreenUtils.dip2px(30) + shadowRadius;
            linearLayout.setPaddingRelative(l, l, l, l);

            progressView = new CircularProgressView(context);
            progressDrawable = progressView.getProgressDrawable();
            progressDrawable.setCenterRadius(ScreenUtils.dip2px(20));
            progressDrawable.setStrokeWidth(ScreenUtils.dip2px(6));
            progressDrawable.setColorSchemeColors(Color.parseColor("#FFEB2020"));
            // 80x80 dp ring; the layout is horizontal by default, so the text sits to the right of
            // the ring.
            linearLayout.addView(progressView, new LinearLayout.LayoutParams(ScreenUtils.dip2px(80), ScreenUtils.dip2px(80)));

            textView = new TextView(context);
            // Value in sp, since setTextSize(float) uses scaled pixels.
            textView.setTextSize(32);
            textView.setTextColor(Color.BLACK);
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            l = ScreenUtils.dip2px(20);
            textView.setPaddingRelative(l, 0, l, 0);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the text takes the remaining width and
            // is centred vertically beside the ring.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -2);
            llp.gravity = Gravity.CENTER_VERTICAL;
            linearLayout.addView(textView, llp);
            setContentView(linearLayout);
        }

        /**
         * Starts the ring only when it is stopped, because a reused dialog may still be spinning
         * from an earlier show.
         */
        public void show(CharSequence text) {
            textView.setText(text);
            if (!progressDrawable.isRunning()) progressDrawable.start();
            show();
        }

        @Override
        public void show() {
            // Empty text collapses the label, leaving only the ring.
            if (TextUtils.isEmpty(textView.getText())) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
            if (context == null) return;
            // Prevents showing the same window twice when show is called repeatedly.
            if (!isShowing()) super.show();
        }

        @Override
        public void dismiss() {
            // Stops the ring, then closes the window only while the static field is set and that
            // dialog is showing, and clears the field so the next show rebuilds the dialog.
            progressDrawable.stop();
            if (waitDialog != null) {
                if (waitDialog.isShowing()) super.dismiss();
                waitDialog = null;
            }
        }
    }
}
