package com.car.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.car.common.util.FileMediaType;
import com.car.control.browser.PhoneShareView;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.ui.camerapreview.event.MessageEvent;
import com.mibevel.rearviewmirror.ui.phonefiles.callback.phoneCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * The app's files on the phone: the top level lists the folders (captures, edited clips, locked
 * and monitor downloads), a folder lists its photos and videos, newest first. A tap opens a file;
 * a long press (or the share menu item) starts selecting files to share or delete.
 */
public class PhoneFilesView extends IPagerView {
    private static final String[] DIRS = {Config.CARDVR_CAPTURE_PATH, Config.CARDVR_EDIT_PATH,
            Config.CARDVR_LOCK_PATH, Config.CARDVR_MONITOR_CAPTURE_PATH};

    private final List<File> mFiles = new ArrayList<File>();
    private final Set<File> mSelected = new HashSet<File>();
    private final FilesAdapter mAdapter = new FilesAdapter();
    private ListView mListView;
    private TextView mEmptyView;
    private String mCurDir;
    private boolean mSelecting;
    private PhoneShareView mShareView;
    private phoneCallBack mCallBack;

    public PhoneFilesView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.phone_files_view, this);
        mListView = (ListView) findViewById(R.id.phone_files_list);
        mEmptyView = (TextView) findViewById(R.id.phone_files_empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFileClick(mFiles.get(position));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File f = mFiles.get(position);
                if (f.isDirectory()) {
                    return false;
                }
                enableShare(true);
                toggle(f);
                return true;
            }
        });
        refresh();
    }

    public void setCallBack(phoneCallBack callBack) {
        mCallBack = callBack;
    }

    public void setShareView(PhoneShareView shareView) {
        mShareView = shareView;
        shareView.setPhoneFilesView(this);
    }

    /** Asks for storage access when it is missing, then lists the files. */
    public void requestPermission() {
        if (Build.VERSION.SDK_INT >= 23 && getContext() instanceof Activity
                && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        refresh();
    }

    /** Shows the folder dir; null shows the top level. */
    public void setCurPhoneFilesView(String dir) {
        mCurDir = dir;
        refresh();
    }

    public void refresh() {
        mFiles.clear();
        if (mCurDir == null) {
            for (String d : DIRS) {
                File f = new File(d);
                if (f.isDirectory()) {
                    mFiles.add(f);
                }
            }
        } else {
            File[] list = new File(mCurDir).listFiles();
            if (list != null) {
                for (File f : list) {
                    int t = FileMediaType.getMediaType(f.getName());
                    if (f.isFile() && (t == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || t == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)) {
                        mFiles.add(f);
                    }
                }
            }
            File[] sorted = mFiles.toArray(new File[0]);
            Arrays.sort(sorted, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            mFiles.clear();
            mFiles.addAll(Arrays.asList(sorted));
        }
        mSelected.retainAll(mFiles);
        mEmptyView.setVisibility(mFiles.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
        notifySelection();
    }

    /** Starts or ends choosing files. */
    public void enableShare(boolean enable) {
        mSelecting = enable;
        if (!enable) {
            mSelected.clear();
        }
        mAdapter.notifyDataSetChanged();
        notifySelection();
    }

    private void toggle(File f) {
        if (!mSelected.remove(f)) {
            mSelected.add(f);
        }
        mAdapter.notifyDataSetChanged();
        notifySelection();
    }

    private ArrayList<File> selectedFiles() {
        ArrayList<File> list = new ArrayList<File>();
        for (File f : mFiles) {
            if (mSelected.contains(f)) {
                list.add(f);
            }
        }
        return list;
    }

    /** MIME type of the selection: image/* or video/* when all are alike, else any. */
    private String selectionMime() {
        int type = -1;
        for (File f : mSelected) {
            int t = FileMediaType.getMediaType(f.getName()) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? 1 : 2;
            type = type == -1 || type == t ? t : 0;
        }
        return FileMediaType.getOpenMIMEType(Math.max(type, 0));
    }

    private void notifySelection() {
        if (mCallBack == null) {
            return;
        }
        if (mSelecting && !mSelected.isEmpty()) {
            mCallBack.shareFiles(selectedFiles(), selectionMime());
            mCallBack.showbottomBar();
        } else {
            mCallBack.hidebottomBar();
        }
    }

    /** Hands the selection to the host and asks it to share. */
    public void share() {
        if (mSelected.isEmpty()) {
            return;
        }
        if (mCallBack != null) {
            mCallBack.shareFiles(selectedFiles(), selectionMime());
        }
        EventBus.getDefault().post(new MessageEvent("showshareDialog"));
    }

    /** Deletes the selected files. */
    public void DeleteFile() {
        for (File f : selectedFiles()) {
            f.delete();
        }
        enableShare(false);
        refresh();
    }

    private void onFileClick(File f) {
        if (f.isDirectory()) {
            setCurPhoneFilesView(f.getPath());
        } else if (mSelecting) {
            toggle(f);
        } else if (FileMediaType.getMediaType(f.getName()) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            Intent it = new Intent(getContext(), PhotoActivity.class);
            it.putExtra("key_photo_path", f.getParent());
            it.putExtra("key_photo_current", f.getName());
            getContext().startActivity(it);
        } else {
            Intent it = new Intent(getContext(), VideoActivity.class);
            it.setDataAndType(Uri.fromFile(f), "video/*");
            it.putExtra("title_name", f.getName());
            getContext().startActivity(it);
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_phone_file);
    }

    @Override
    public void onActivate() {
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.phone_files_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.phone_file_share) {
            return false;
        }
        if (!mSelecting) {
            enableShare(true);
        } else if (!mSelected.isEmpty() && mShareView != null) {
            mShareView.setShareData(selectionMime(), selectedFiles());
            mShareView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /** Ends choosing, or leaves a folder; false at the top level. */
    @Override
    public boolean onBackPressed() {
        if (mShareView != null && mShareView.getVisibility() == View.VISIBLE) {
            mShareView.setVisibility(View.INVISIBLE);
            return true;
        }
        if (mSelecting) {
            enableShare(false);
            return true;
        }
        if (mCurDir != null) {
            setCurPhoneFilesView(null);
            return true;
        }
        return false;
    }

    private class FilesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.phone_files_item, parent, false);
            }
            File f = mFiles.get(position);
            ((TextView) convertView.findViewById(R.id.phone_files_item_name)).setText(f.getName());
            ((TextView) convertView.findViewById(R.id.phone_files_item_info)).setText(f.isDirectory() ? f.getPath()
                    : DateFormat.format("yyyy-MM-dd HH:mm:ss", f.lastModified()) + "  " + Formatter.formatFileSize(getContext(), f.length()));
            CheckBox box = (CheckBox) convertView.findViewById(R.id.phone_files_item_select);
            box.setVisibility(mSelecting && !f.isDirectory() ? View.VISIBLE : View.GONE);
            box.setChecked(mSelected.contains(f));
            return convertView;
        }
    }
}
