/*
 * Dialog and view helpers for the cloud screens. showDeviceSelectList lists the devices bound in
 * the current CloudStorage, naming each from default SharedPreferences keyed by serial, the same
 * entries DeviceAdapter's rename writes. It shows them with rename and delete hidden, and a tap on
 * a different device saves it as default and calls back. showDialogMenu shows a string array as a
 * list that dismisses on a tap and forwards it. showRedPointInMenuItem puts a view inside a new
 * FrameLayout so a small dot can be drawn over its top-right corner.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

public class CloudUtil {

    /**
     * Called only when the chosen device differs from the default that was current when the list
     * opened.
     */
    public interface DeviceSelectListener {
        public void onDeviceSelect(final DeviceItem item);
    }

    /**
     * With no storage, for example when logged out, the list is empty and the dialog still opens
     * with only Cancel.
     */
    public static void showDeviceSelectList(Context context, int notificaionType, final DeviceSelectListener l) {
        final List<DeviceItem> list = new ArrayList<DeviceItem>();
        CloudStorage cs = CloudConfig.getCloudStorage();
        Type.DeviceInfo di0 = null;
        if (cs != null) {
            di0 = cs.getDefaultDevice();

            ArrayList<Type.DeviceInfo> bondList = cs.getDeviceList();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            for (Type.DeviceInfo di : bondList) {
                DeviceItem item = new DeviceItem(null, di.serial);
                // An empty stored name counts as no custom name, so the item keeps the null name
                // it was built with.
                String name = sp.getString(di.serial, "");
                if (!name.equals(""))
                    item.setName(name);
                item.setOnline(di.online);
                list.add(item);
            }
        }

        // Falls back to "" so the equals check in the click handler never meets a null serial.
        final String s = (di0 != null) ? di0.serial : "";

        ListView listView = new ListView(context);
        DeviceAdapter adapter = new DeviceAdapter(context, list);
        adapter.setDefaultDevice(s);
        adapter.setShowDelete(false);
        adapter.setShowRename(false);
        // Lets the adapter show a red dot on devices with pending notifications of this type.
        adapter.setNotificationType(notificaionType);

        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_bond_device);
        builder.setView(listView);
        builder.setNegativeButton(R.string.cancel, null);

        final Dialog dialog = builder.create();
        dialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                DeviceItem item = list.get(position);
                // Tapping the current default only closes the dialog: nothing is saved and the
                // listener is not called.
                if (!s.equals(item.getSerial())) {
                    CloudStorage cs = CloudConfig.getCloudStorage();
                    if (cs != null) {
                        // The bound list is fetched again at tap time and matched by serial. If
                        // the device is no longer bound, no default is saved, but the listener
                        // still runs.
                        ArrayList<Type.DeviceInfo> bondList = cs.getDeviceList();
                        Type.DeviceInfo d = null;
                        for (Type.DeviceInfo di : bondList) {
                            if (di.serial.equals(item.getSerial())) {
                                d = di;
                                break;
                            }
                        }
                        if (d != null)
                            cs.saveDefaultDevice(d);
                    }

                    if (l != null)
                        l.onDeviceSelect(item);
                }
            }
        });
    }

    /**
     * The dialog closes first, then the tap is passed on with its original position; a null
     * listener just closes the dialog.
     */
    public static void showDialogMenu(Context context, String title, String[] items, final  AdapterView.OnItemClickListener l) {
        ListView listView = new ListView(context);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(listView);
        builder.setNegativeButton(R.string.cancel, null);

        final Dialog dialog = builder.create();
        dialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (l != null) {
                    l.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    /*
    * used to show red point for menu item
    */
    public static void showRedPointInMenuItem(Context context, int itemId) {
        // The context must be an Activity or the cast throws; when itemId is not in its layout,
        // nothing happens.
        View view = ((Activity) context).findViewById(itemId);
        if (view != null) {
            ImageView redpoint = new ImageView(context);
            redpoint.setScaleType(ImageView.ScaleType.FIT_XY);
            redpoint.setImageResource(R.drawable.notify_unread_messages);

            // The frame takes over the view's layout params and child index, so it fills the same
            // slot. The view is removed before being re-added because a view can have only one
            // parent.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            ViewParent vp = view.getParent();

            FrameLayout framelayout = new FrameLayout(context);

            // Assumes the parent is a ViewGroup.
            ViewGroup group = (ViewGroup) vp;
            int index = group.indexOfChild(view);
            group.removeView(view);
            group.addView(framelayout, index, lp);

            framelayout.addView(view);
            // The dot is 6dp square, 10dp in from the top and right edges. At density 2.0 that is
            // 12 px with 20 px margins.
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            l.gravity = Gravity.TOP | Gravity.RIGHT;
            int padding = dipToPixels(context, 10);
            l.setMargins(0, padding, padding, 0);
            l.width = dipToPixels(context, 6);
            l.height = dipToPixels(context, 6);
            framelayout.addView(redpoint, l);
            group.invalidate();
        }
    }

    /**
     * The result is cut down, not rounded: at density 2.625, 6dp gives 15.75, which becomes 15 px.
     */
    private static int dipToPixels(Context context, int dip) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return (int) px;
    }
}
