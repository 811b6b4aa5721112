// Stand-in for the Bilibili Boxing image picker (not served): only the members this app calls.
package com.bilibili.boxing_impl.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.model.entity.BaseMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's images (MediaStore, else the DCIM and Pictures folders) by path; a tap picks one.
 * With a crop destination the picked image is copied there and that file is returned.
 */
public class BoxingActivity extends Activity {
    private final List<String> mPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择图片");
        loadImages();
        // A plain list of file paths takes the place of the real Boxing picker's thumbnail grid.
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mPaths));
        list.setOnItemClickListener((parent, view, position, id) -> pick(mPaths.get(position)));
        setContentView(list);
        if (mPaths.isEmpty()) {
            Toast.makeText(this, "没有图片", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadImages() {
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (c != null && c.moveToNext()) {
                if (c.getString(0) != null) mPaths.add(c.getString(0));
            }
        } catch (RuntimeException ignored) {
        }
        if (!mPaths.isEmpty()) return;
        for (String type : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            scan(Environment.getExternalStoragePublicDirectory(type));
        }
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName().toLowerCase();
            if (f.isDirectory()) scan(f);
            else if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp")) mPaths.add(f.getPath());
        }
    }

    private void pick(String path) {
        Uri crop = getIntent().getParcelableExtra(Boxing.EXTRA_CROP_URI);
        // The picked file is copied unchanged with no crop screen, whereas the real Boxing runs a
        // crop step when a crop option is set.
        if (crop != null && crop.getPath() != null) {
            File out = new File(crop.getPath());
            try (InputStream in = new FileInputStream(path); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                path = out.getPath();
            } catch (Exception e) {
                Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        ArrayList<BaseMedia> result = new ArrayList<>();
        result.add(new BaseMedia(path));
        setResult(RESULT_OK, new Intent().putExtra(Boxing.EXTRA_RESULT, result));
        finish();
    }
}
