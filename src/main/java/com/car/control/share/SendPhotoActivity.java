/*
 * Lets the user send photos shared into the app as one post, with a caption and a place name taken
 * from the photos' GPS data. handleIntent and processUri turn each shared file URI into a FileInfo
 * in mFileList. For each file that has GPS EXIF tags they also start a Baidu reverse geocode,
 * whose reply fills mPhotoLocation and the list of nearby places. The screen switches between a
 * grid of the photos and a swipeable full-size viewer. getMediaBitmap shows a thumbnail at once
 * and queues a full decode on mDecodeWorkThread; mHandler then refreshes whichever viewer slot
 * still matches. The send button builds an Upload, and onUploadStatus turns its callbacks into
 * dialog progress, a posted flag and an optional WeChat timeline share.
 */
package com.car.control.share;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.common.ThumbnailCacheManager;
import com.car.common.util.FileMediaType;
import com.car.common.util.Match4Req;
import com.car.common.util.WorkReq;
import com.car.common.util.WorkThread;
import com.car.control.BaseActivity;
import com.car.control.browser.FileGridView;
import com.car.control.browser.FileInfo;
import com.car.control.browser.ImageViewTouchBase;
import com.car.control.browser.Util;
import com.car.control.cloud.CloudConfig;
import com.car.control.util.LruCache;
import com.car.control.wxapi.WXManager;
import com.mibevel.rearviewmirror.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the thumbnail-cache listener, the upload callback and the geocoder listener at once, so
 * replies from all three services land in this one instance.
 */
public class SendPhotoActivity extends BaseActivity implements ThumbnailCacheManager.ThumbnailCacheListener, Upload.UploadCallback, OnGetGeoCoderResultListener {
    private static final String TAG = "Car_SendPhotoActivity";
    
    /**
     * Exactly one of these two containers is visible at a time: the photo grid with the caption
     * box, or the full-size image viewer. The menu and the back key both choose their behaviour by
     * testing mSendPhotoContainer.
     */
    private View mImageContainer;
    private View mSendPhotoContainer;
    
    private FileGridView mGridView;
    /**
     * The same list object is handed to mSendPhotoAdaper, so every change to it needs
     * notifyDataSetChanged. A multiple-share intent fills it with at most 9 entries.
     */
    private List<FileInfo> mFileList = new ArrayList<FileInfo>();
    private SendPhotoAdaper mSendPhotoAdaper;
    
    /**
     * Shows how many of the 120 caption characters are left.
     */
    private TextView mNunberTextView;
    private EditText mEditText;
    private ProgressDialog mProgressDialog;
    
    private ImageViewTouchBase mImageView;
    
    private GestureDetector mImageGestureDetector;
    
    /**
     * Both codes carry the file path in msg.obj; only DECODE_FINISH makes mHandler change the
     * display.
     */
    private final static int DECODE_START = 1002; //图像解码开始
    private final static int DECODE_FINISH = 1003; //图像解码完成

    /**
     * Screen size in pixels, read once in onCreate to set the pixel limit for full-size decodes.
     */
    private int mWidth;
    private int mHeight;
        
    /**
     * Links each file in the running upload to its FileInfo so progress callbacks can read the
     * file's byte size. An entry is removed once its file reports 100.
     */
    private Map<Upload.UploadFile, FileInfo> mUploadFiles = new HashMap<Upload.UploadFile, FileInfo>();
    /**
     * Sum of the sizes of all files in the upload, and the sum for files already finished;
     * together they turn per-file percentages into an overall percentage.
     */
    private long mUploadTotalSize = 0;
    private long mUploadAlreadySize = 0;
    
    /**
     * Index in mFileList of the image in the viewer's centre slot; the prev and next slots show
     * the entries on either side.
     */
    private int mCurrentPosition = 0;
    /**
     * Runs BitmapDecodeReq jobs off the main thread; started in onCreate and stopped in onDestroy.
     */
    private WorkThread mDecodeWorkThread = null;
    /**
     * Five entries hold the current, previous and next images with a little slack. WeakListener
     * recycles any Bitmap the cache hands to it, except the shared placeholder.
     */
    private LruCache<String, Bitmap> mImageLruCache = new LruCache<String, Bitmap>(5);
    
    /**
     * Receives objects dropped by mImageLruCache and recycles them if they are Bitmaps other than
     * the shared placeholder.
     */
    class WeakListener implements LruCache.OnWeakRemoveListener{

        @Override
        public void onWeakRemove(Object object) {
            // Any exception thrown while recycling is swallowed so that evicting an entry never
            // fails inside the cache.
            try {
                if (object != null && (object instanceof Bitmap) && object != Util.sNullBitmap) { 
                    Bitmap bitmap = (Bitmap) object;
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
        
    }
    
    /**
     * Created on the main thread with the activity, so decode results sent from the worker thread
     * are applied to views here.
     */
    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DECODE_START:
                break;
                
            // The user may have swiped since the decode was queued. The path is therefore matched
            // against the current, previous and next entries, and only a matching slot is
            // refreshed. For example, with mCurrentPosition 3 and a path equal to entry 2, the
            // previous slot is set. A path matching none of the three is ignored; its bitmap stays
            // in the cache for later.
            case DECODE_FINISH:
                String path = (String) msg.obj;
                
                int size = 0;
                if(mFileList != null) {
                    size = mFileList.size();
                } 
                Log.i(TAG, "path : " + path);
                // Bounds are checked before each get because entries can be deleted while a decode
                // is running. getMediaBitmap now finds the freshly cached bitmap rather than
                // queuing another decode.
                if (mCurrentPosition >= 0 && mCurrentPosition < size && mFileList.get(mCurrentPosition).getFullPath().equals(path)) {
                    mImageView.setImageBitmapResetBase(getMediaBitmap(SendPhotoActivity.this, mFileList.get(mCurrentPosition), mHandler), true);
                } else if(mCurrentPosition > 0 && mCurrentPosition - 1 < size && mFileList.get(mCurrentPosition - 1).getFullPath().equals(path)) {
                    mImageView.setPrevImageBitmap(getMediaBitmap(SendPhotoActivity.this, mFileList.get(mCurrentPosition - 1), mHandler));
                } else if (mCurrentPosition + 1 < size && mCurrentPosition + 1 >= 0 && mFileList.get(mCurrentPosition + 1).getFullPath().equals(path)) {
                    mImageView.setNextImageBitmap(getMediaBitmap(SendPhotoActivity.this, mFileList.get(mCurrentPosition + 1), mHandler));
                }
                mImageView.invalidate();
                break;
            }
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. mSearch, the decode thread and the adapters must exist before
        // handleIntent runs, because processUri and setImageBitmap use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);
        
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= 18) {
                actionBar.setHomeAsUpIndicator(R.drawable.back);
            }
            actionBar.setTitle(R.string.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView view = new TextView(this);
            view.setText(R.string.send_video_title);
            view.setTextColor(Color.WHITE);
            float size = getResources().getDimension(R.dimen.title_size);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // The two -2 values are WRAP_CONTENT, so the custom title takes its text size and is
            // centred in the action bar.
            actionBar.setCustomView(view, new ActionBar.LayoutParams(-2,-2, Gravity.CENTER));
            actionBar.setDisplayShowCustomEnabled(true);
        } 
        
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        // Cancel acts only while an Upload exists. It stops the upload and clears mUpload and
        // mSending, so the next tap on send builds a fresh upload through doUploadPhoto.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mUpload != null) {
                    mUpload.cancel();
                    mUpload = null;
                    mSending = false;
                    dialog.dismiss();
                }
            }
        });
        
        mImageContainer = findViewById(R.id.send_photo_image_container);
        mSendPhotoContainer = findViewById(R.id.send_photo_container);
        mGridView = (FileGridView) findViewById(R.id.send_photo_gridview);
        mSendPhotoAdaper = new SendPhotoAdaper(this, mFileList);
        mGridView.setAdapter(mSendPhotoAdaper);
        mGridView.setOnItemClickListener(new ItemClickListener());
        
        ThumbnailCacheManager.instance().addThumbnailCacheListener(this);
        
        mNunberTextView = (TextView) findViewById(R.id.send_photo_text_num);
        
        mEditText = (EditText) findViewById(R.id.send_photo_edittext);
        mEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String edit = s.toString();
                // The hint is shown only while the field is empty, so it never appears beside
                // typed text.
                if("".equals(edit)) {
                    mEditText.setHint(R.string.hint_send_video);
                } else {
                    mEditText.setHint("");
                }
                // The counter is 120 minus the current length; for example, 15 typed characters
                // display 105 followed by the hint text.
                mNunberTextView.setText((120 - s.length()) + getString(R.string.msg_input_character_hint));
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        findViewById(R.id.send_photo_send).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // While an upload is running, a tap only brings back the progress dialog rather
                // than starting a second upload.
                if(mSending) {
                    if(!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    return;
                }
                
                // The caption is required after trimming; text made only of whitespace is cleared
                // and refused with a toast.
                String subject = mEditText.getText().toString().trim();
                if(subject.equals("")) {
                    mEditText.setText("");
                    Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_input_say_something), Toast.LENGTH_SHORT).show();
                    return;
                } 
                
                // An Upload left over from an earlier attempt, which happens after a failure
                // callback, is restarted as it stands instead of being rebuilt.
                if(mUpload != null) {
                    mProgressDialog.setMessage(getString(R.string.tip_pickup_connecting));
                    if(!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    mUpload.start(SendPhotoActivity.this);
                } else {
                    doUploadPhoto();
                }
            }
        });
        
        mImageGestureDetector = new GestureDetector(this, new ImageGestureListener());
        mImageView = (ImageViewTouchBase) findViewById(R.id.send_photo_image_view);
        mImageView.setOnBitmapMoveListener(mOnBitmapMoveListener);
        // Returning false lets the image view still handle the touch itself, while the detector
        // only adds double-tap zoom on top.
        mImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mImageGestureDetector.onTouchEvent(event);
                return false;
            }
            
        });
        mImageView.fromPhoto();
        
        mCheckPengYouQuan = (CheckBox) findViewById(R.id.check_pengyouquan);
        mCheckTextPengYouQuan = (TextView) findViewById(R.id.check_text_pengyouquan);
        // The label turns black when sharing to the timeline is checked and grey when it is not.
        mCheckPengYouQuan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mCheckTextPengYouQuan.setTextColor(Color.BLACK);
                } else {
                    mCheckTextPengYouQuan.setTextColor(Color.GRAY);
                }
            }
        });

        // The listener is attached before the first decode can fill the cache, so every evicted
        // bitmap is recycled.
        mImageLruCache.setWeakRemoveListener(new WeakListener());
        mDecodeWorkThread = new WorkThread("CacheDecode");
        mDecodeWorkThread.start();
        
        Display display = getWindowManager().getDefaultDisplay();   
        mWidth = display.getWidth();
        mHeight = display.getHeight();   
        // The decode limit becomes the screen's pixel count, replacing the field's default; a 1080
        // x 1920 screen gives 2,073,600 pixels.
        mMaxNumOfPixels = mWidth * mHeight;
        
        // 初始化搜索模块，注册事件监听
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        
        // The launching intent supplies the photos. onNewIntent calls the same method for later
        // shares.
        handleIntent(getIntent());

        mApi = WXAPIFactory.createWXAPI(this, null, true);
        mApi.registerApp("YOUR_WECHAT_APP_ID");
        
        mUploadPoiInfoTextView = (TextView) findViewById(R.id.send_photo_poi_current);
        mUploadPoiInfoListView = (ListView) findViewById(R.id.share_photo_poi_list);
        mPoiList = new ArrayList<PoiInfo>();
        mPoiItemAdaper = new PoiItemAdaper(mPoiList, this);
        mUploadPoiInfoListView.setAdapter(mPoiItemAdaper);
        
        // Tapping the location row slides in the list of nearby places from the last geocode
        // reply.
        findViewById(R.id.send_photo_poi_wrapper).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mUploadPoiInfoListView.startAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.root_cloudview_enter));
                mUploadPoiInfoListView.setVisibility(View.VISIBLE);
            }
        });
        
        // The chosen place becomes the upload location, is marked current in the list and is shown
        // in the row, and then the list is hidden.
        mUploadPoiInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiInfo poiInfo = (PoiInfo) mPoiItemAdaper.getItem(position);
                mPoiItemAdaper.setCurrent(poiInfo.name);
                mPhotoLocation = poiInfo.name;
                mUploadPoiInfoTextView.setText(poiInfo.name);
                mUploadPoiInfoListView.setVisibility(View.GONE);
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering stops the thumbnail-cache singleton from calling back into this finished
        // activity. The worker thread and the geocoder are then shut down.
        super.onDestroy();
        ThumbnailCacheManager.instance().removeThumbnailCacheListener(this);
        mDecodeWorkThread.exit();
        mSearch.destroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        // Each switch between the grid and the viewer calls invalidateOptionsMenu, so this runs
        // again and inflates the grid menu or the viewer menu that offers delete.
        if(mSendPhotoContainer.getVisibility() == View.VISIBLE) {
            getMenuInflater().inflate(R.menu.send_photo, menu);
        } else {
            getMenuInflater().inflate(R.menu.send_photo_detail, menu);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.send_photo_delete) {
            // At least one photo must remain; deleting the last one is refused with a toast.
            if (mFileList.size() == 1) {
                Log.i(TAG, "mFileList.size() == 1");
                Toast.makeText(this, getString(R.string.msg_input_photo_limit), Toast.LENGTH_SHORT).show();
            } else {
                // The current photo is removed and the viewer steps back one place, clamped at 0.
                // With three photos, deleting index 2 shows index 1, and deleting index 0 shows
                // the new index 0.
                mFileList.remove(mCurrentPosition);
                mCurrentPosition--;
                if (mCurrentPosition < 0) {
                    mCurrentPosition = 0;
                }
                setImageBitmap(mCurrentPosition);
                mSendPhotoAdaper.notifyDataSetChanged();
            }
        }
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // A new share replaces the current photo list rather than adding to it.
        handleIntent(newIntent);
    }
    
    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: first the place list, then the full-size viewer back to
        // the grid, and only from the grid does it finish the activity.
        if(mUploadPoiInfoListView.getVisibility() == View.VISIBLE) {
            mUploadPoiInfoListView.setVisibility(View.GONE);
        } else {
            if(mSendPhotoContainer.getVisibility() == View.VISIBLE) {
                finish();
            } else {
                mImageContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_exit_right));
                mSendPhotoContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_enter_right));
                mImageContainer.setVisibility(View.GONE);
                mSendPhotoContainer.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }
        }
    }
    
    @Override
    public void onThumbnailCacheDone(String filename, String url, int mediaType, Bitmap bitmap) {
        // Only media type 3, the type getMediaBitmap requests thumbnails with, is handled. Other
        // types return early and also skip the grid refresh at the end.
        switch (mediaType) {
        case 3:
            // Viewer slots are refreshed only while the viewer is visible; matching uses the
            // thumbnail URL, because that is the filename the cache reports.
            if(mImageContainer.getVisibility() == View.VISIBLE) {
                int size = 0;
                if (mFileList != null) {
                    size = mFileList.size();
                }
                if (mCurrentPosition >= 0 && mCurrentPosition < size && mFileList.get(mCurrentPosition).getThunbnailUrl().equals(filename)) {
                    mImageView.setImageBitmapResetBase(getMediaBitmap(this, mFileList.get(mCurrentPosition), mHandler), true);              
                } else if (mCurrentPosition > 0 && mCurrentPosition - 1 < size && mFileList.get(mCurrentPosition - 1).getThunbnailUrl().equals(filename)) {
                    mImageView.setPrevImageBitmap(getMediaBitmap(this, mFileList.get(mCurrentPosition - 1), mHandler));
                } else  if (mCurrentPosition + 1 < size && mCurrentPosition + 1 >= 0 && mFileList.get(mCurrentPosition + 1).getThunbnailUrl().equals(filename)) {
                    mImageView.setNextImageBitmap(getMediaBitmap(this, mFileList.get(mCurrentPosition + 1), mHandler));
                }
                mImageView.invalidate();
            }
            break;

        default:
            return;
        }
        // The grid is refreshed for every type-3 thumbnail, whether or not the viewer is showing.
        mSendPhotoAdaper.notifyDataSetChanged();
    }
    
    /**
     * Stores a flag saying a new post was published; commit writes it synchronously before the
     * activity finishes.
     */
    private void setPostProp(boolean bPost) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("key_car_file_post", bPost);
        ed.commit();
    }
    @Override
    public void onUploadStatus(Upload.UploadFile file, int status, int value, final int postid) {
        Log.i(TAG, "status = " + status);
        Log.i(TAG, "value = " + value);
        // A value of -1 means failure whatever the status. mSending is cleared so the send button
        // can retry, and mUpload is kept, so that retry restarts the same upload.
        if(value == -1) { //上载失败
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_upload_failed), Toast.LENGTH_SHORT).show();
                }
                
            });
            mSending = false;
            return;
        }
        
        if (status == STATUS_INIT) { //创建
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mProgressDialog.setMessage(getString(R.string.tip_pickup_connecting));
                    if(!mProgressDialog.isShowing()) {
                        mProgressDialog
                                .show();
                    }
                }
            });
        } else {
            // The overall percent is (bytes of finished files + this file's size x value / 100) x
            // 100 / total. With files of 400 and 600 bytes, the first at 50 gives 20%. When the
            // first reaches 100 it gives 40% and finishes it; the second at 50 then gives (400 +
            // 300) x 100 / 1000 = 70%. After a file is removed, its further callbacks find no
            // FileInfo and are ignored.
            if (status == STATUS_UPLOAD) { //上载
                FileInfo fInfo = mUploadFiles.get(file);
                if(fInfo != null) {
                    float percent = ((mUploadAlreadySize + fInfo.lsize * value / 100.0f) * 100.0f) / mUploadTotalSize;
                    if(value == 100) {
                        mUploadAlreadySize += fInfo.lsize;
                        mUploadFiles.remove(file);
                    }
                    mProgressDialog.setMessage(((int)percent) + "%  " + getString(R.string.msg_upload_processing));
                    if(!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                }
            } else { 
                if(status == STATUS_PUBLICH) { //发布
                    mProgressDialog.setMessage(getString(R.string.msg_publish_processing));
                    if(!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    // Publishing is complete only when value reaches 100. Sending ends, the posted
                    // flag is saved, the optional timeline share is queued, and the activity
                    // finishes.
                    if(value == 100) {
                        mSending = false;
                        mProgressDialog.dismiss();
                        
                        setPostProp(true); //设置新上传帖子
                        
                        String publish_desc = getString(R.string.msg_publish_success);
                        if(mCheckPengYouQuan.isChecked()) {
                            publish_desc = getString(R.string.msg_publish_success_wechat);
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The share uses the first photo's cached thumbnail as its
                                    // image, and the caption is prefixed with the user's nickname.
                                    CloudConfig.LoginUser user = CloudConfig.curUser();                                
                                    if(mFileList != null && mFileList.size() > 0) {
                                        String description = user.nickname + ": " + mEditText.getText().toString().trim();
                                        
                                        String filename = mFileList.get(0).getThunbnailUrl();
                                        String url = mFileList.get(0).getFullPath();
                                        Bitmap bitmap = ThumbnailCacheManager.instance().getThumbnail(filename, url, 3);
                                        sendToTimeline(postid, description, bitmap);
                                    }
                                }
                                
                            });
                        }
                        Toast.makeText(this, publish_desc, Toast.LENGTH_SHORT).show();
                        finish(); //关闭该界面
                    }
                }
            }
        }
    }
    
    /**
     * Builds a share page link carrying postid. The title is the share-title string followed by
     * the same description, and both are handed to WXManager.
     */
    private void sendToTimeline(int postid, String description, Bitmap thumb) {
        String webpageUrl = "http://web.share-host.example/share.html?postid=" + postid;
        String tittle = getString(R.string.post_share_user_title) + description;
        WXManager.getInstance().shareWebPage(true, webpageUrl, tittle, description, thumb);
    }
    
    /**
     * A single share and a multiple share each clear the list first. A missing stream extra
     * finishes the activity, while any other action only logs and leaves the list untouched.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            mFileList.clear();
            
            Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.i(TAG, "uri = " + uri);
            if(uri == null) {
                Log.e(TAG, "can not get uri");
                finish();
                return;
            } 
            
            processUri(uri);
            if(mFileList.size() > 0) {
                setImageBitmap(0);
            }
            mSendPhotoAdaper.notifyDataSetChanged();
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            mFileList.clear();
            
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(uris == null) {
                Log.e(TAG, "can not get uris");
                finish();
                return;
            } 
            
            for(Uri uri : uris) {
                processUri(uri);
                // The limit is checked after each URI, and only image files are added. Files that
                // are skipped do not count, so the loop stops at the ninth photo actually added;
                // with 12 image URIs it stops after the ninth and shows a toast.
                if(mFileList.size() == 9) {
                    Toast.makeText(this, getString(R.string.msg_input_photo_limit_count9), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            if(mFileList.size() > 0) {
                setImageBitmap(0);
            }
            mSendPhotoAdaper.notifyDataSetChanged();
        } else {
            Log.e(TAG, "wrong action, finish");
        }
    }
    
    private void processUri(Uri uri) {
        // Only file-scheme URIs are read; any other scheme adds nothing to the list.
        if(uri.getScheme().compareTo("file") == 0) {
            String fileName = uri.getPath();
            Log.i(TAG, "fileName = " + fileName);
            
            File file = new File(fileName);
            // Files inside the app's own data directory are rejected before their contents or EXIF
            // data are read.
            if(isInAppDataDir(file)) {
                Log.w(TAG, "ignore file in application data directory: " + fileName);
                return;
            }
            // A file is added only if it exists and its media type is image. EXIF reading below
            // runs either way and is caught if it fails.
            if(file.exists()) {
                FileInfo fi = new FileInfo(file.getName(), false);
                fi.size = this.fileSizeMsg(file.getPath());
                fi.lsize = file.length();
                fi.modifytime = file.lastModified();
                fi.isDirectory = false;
                fi.path = file.getParent() + "/";
                fi.fileType = FileMediaType.getMediaType(file.getName());
                Log.i(TAG, "fi = " + fi.toString());
                
                //只取照片
                if(fi.fileType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    mFileList.add(fi);
                }
            }
            
            // 读取照片exif信息
            try {
                ExifInterface exifInterface = new ExifInterface(fileName);
                
                // 获取图片的纬度信息
                String latValue = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);  
                // 获取图片的经度信息
                String longValue = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                // 照片拍摄地的坐标系类型
                String coordType = exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
            
                Log.d(TAG, "latitude:" + latValue + " longitude:" + longValue + " coordType:" + coordType);
                
                if(latValue == null || longValue == null) {
                    return ;
                }
                
                // Each EXIF GPS value has the form degrees/d,minutes/m,seconds/s. The number
                // before the first slash and the number before the second slash are taken as whole
                // degrees and minutes, and the last part is divided by its own denominator.
                // Everything is summed in ten-thousandths of an arc-second. For 31/1,14/1,3000/100
                // this gives 1,116,000,000 + 8,400,000 + 300,000 = 1,124,700,000. A malformed
                // string throws and is caught below, so no geocode is sent.
                double latitude = Double.parseDouble(latValue.substring(0, latValue.indexOf("/"))) * 3600.0 * 10000.0 
                    + Double.parseDouble(latValue.substring(latValue.indexOf(",") + 1, latValue.indexOf("/", latValue.indexOf(",")))) * 60.0 * 10000.0 
                    + Double.parseDouble(latValue.substring(latValue.lastIndexOf(",") + 1, latValue.lastIndexOf("/"))) * 10000.0 / Double.parseDouble(latValue.substring(latValue.lastIndexOf("/") + 1));
                double longtitude = Double.parseDouble(longValue.substring(0, longValue.indexOf("/"))) * 3600.0 * 10000.0 
                    + Double.parseDouble(longValue.substring(longValue.indexOf(",") + 1, longValue.indexOf("/", longValue.indexOf(",")))) * 60.0 * 10000.0  
                    + Double.parseDouble(longValue.substring(longValue.lastIndexOf(",") + 1, longValue.lastIndexOf("/"))) * 10000.0 / Double.parseDouble(longValue.substring(longValue.lastIndexOf("/") + 1));
                
                // Dividing by 10000 and 3600 gives decimal degrees; the example above becomes
                // 31.241666.
                LatLng geoLatLng = new LatLng(latitude / 10000.0 / 3600.0, longtitude / 10000.0 / 3600.0);
                
                // GPS坐标转换为百度坐标
                if("GPS".equals(coordType)) {
                    CoordinateConverter converter  = new CoordinateConverter();   
                    converter.from(CoordinateConverter.CoordType.GPS);   
                    converter.coord(geoLatLng);
                    geoLatLng = converter.convert();
                }
                
                // 拍摄位置的搜索
                mSearch.reverseGeoCode(new ReverseGeoCodeOption()   
                .location(geoLatLng));
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Canonical paths are compared, so a symlink or a path containing .. is judged by where it
     * really resolves. The added separator keeps a sibling such as a directory whose name only
     * starts with the data directory's name from matching. An IOException counts as inside, so the
     * file is skipped.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
    
    /**
     * Returns the size with one decimal, truncated rather than rounded, or plain bytes under 1024,
     * and an empty string for anything that is not a file. Appending 000 ensures there is a
     * character after the decimal point to cut at. For 1,572,864 bytes, 1.5000 is cut at the point
     * plus two, giving 1.5MB; 1.99 MB would show as 1.9MB.
     */
    private String fileSizeMsg(String filePath) {
        File f = new File(filePath);
        String disSize = "";
        if (f.isFile()) {
            long size = f.length(); 
            if (size >= (long) 1024 * 1024 * 1024) {
                int integer = String.valueOf((float) size
                        / ((long) 1024 * 1024 * 1024)).indexOf(".");
                disSize = ((float) size / ((long) 1024 * 1024 * 1024) + "000")
                        .substring(0, integer + 2)
                        + "GB";
            } else if (size >= 1024 * 1024) {
                int integer = String.valueOf((float) size / (1024 * 1024))
                        .indexOf(".");
                disSize = ((float) size / (1024 * 1024) + "000").substring(0,
                        integer + 2)
                        + "MB";
            } else if (size >= 1024) {
                int integer = String.valueOf((float) size / 1024).indexOf(".");
                disSize = ((float) size / 1024 + "000").substring(0,
                        integer + 2)
                        + "KB";
            } else if (size < 1024) {
                disSize = String.valueOf(size) + "B";
            }
        }
        return disSize;
    }
    
    /**
     * An index outside the list is ignored. Otherwise it becomes mCurrentPosition, and the two
     * neighbours are loaded, or set to null at either end, so swiping can reveal them at once.
     */
    private void setImageBitmap(int index) {
        Log.i(TAG, "setImageBitmap: index = " + index);
        if(index < 0 || index >= mFileList.size()) {
            Log.w(TAG, "setImageBitmap indxe out of arrayindex");
            return;
        }
        
        mCurrentPosition = index;
        int size = mFileList.size();
        
        mImageView.setImageBitmapResetBase(getMediaBitmap(this, mFileList.get(mCurrentPosition), mHandler), true);
        if(mCurrentPosition - 1 >= 0) {
            mImageView.setPrevImageBitmap(getMediaBitmap(this, mFileList.get(mCurrentPosition - 1), mHandler));
        } else {
            mImageView.setPrevImageBitmap(null);
        }
        if(mCurrentPosition + 1 < size) {
            mImageView.setNextImageBitmap(getMediaBitmap(this, mFileList.get(mCurrentPosition + 1), mHandler));
        } else {
            mImageView.setNextImageBitmap(null);
        }
        mImageView.invalidate();
    }
    
    /**
     * The lock is shared with BitmapDecodeReq.execute, which fills the cache from the worker
     * thread. On a miss, a decode is queued unless one for the same path is already pending, and
     * the thumbnail is returned meanwhile. When DECODE_FINISH arrives, the next call finds the
     * full bitmap in the cache.
     */
    private Bitmap getMediaBitmap(final Context context, final FileInfo fInfo, final Handler handler) {
        synchronized (mImageLruCache) {
            Bitmap bitmap = mImageLruCache.get(fInfo.getFullPath());
            int fileType = fInfo.fileType;
            if (bitmap == null) {
                BitmapDecodeReq req = new BitmapDecodeReq(context, fInfo, handler);
                if(mDecodeWorkThread != null && !mDecodeWorkThread.isDuplicateWorking(req)) {
                    mDecodeWorkThread.addReq(req);
                }
                
                if(fileType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    String url = fInfo.getThunbnailUrl();
                    String path = fInfo.getFullPath();
                    return ThumbnailCacheManager.instance().getThumbnail(url, path, 3);
                } else {
                    return null;
                }
            } else {
                return bitmap;
            }
        }
    }
    
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // A failed or empty reply leaves the current location and place list unchanged.
        if (result == null
                || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Log.d(TAG, "Can not get the detail of this address from exif");
            return;
        }
        
        // The SDK's list is copied so that the city entry can be inserted at the front; that entry
        // carries the province as its address.
        mPoiList  = result.getPoiList() != null ? new ArrayList<PoiInfo>(result.getPoiList()) : null;
        ReverseGeoCodeResult.AddressComponent cityInfo = result.getAddressDetail();
        if (cityInfo != null) {
            PoiInfo info = new PoiInfo();
            info.name = cityInfo.city;
            info.address = cityInfo.province;
            if(mPoiList != null) {
                mPoiList.add(0, info);
            }
        }
        
        if(mPoiList != null) {
            mPoiItemAdaper.setPoiList(mPoiList);
            // The first place from the SDK's own list, not the inserted city, is marked as
            // current.
            if (!result.getPoiList().isEmpty()) {
                mPoiItemAdaper.setCurrent(result.getPoiList().get(0).name);
            }
        }
        
        String value = null;
        // The shown title is the first nearby place's name, falling back to the full address when
        // there are no places.
        if (result.getPoiList() != null && !result.getPoiList().isEmpty() && result.getPoiList().get(0) != null) {
            value = result.getPoiList().get(0).name;
        } else {
            value = result.getAddress();
        }
        
        String address = result.getAddress();
        Log.d(TAG, "address:" + address + " title:" + value);
        
        // This becomes the upload location unless the user picks another place from the list
        // afterwards.
        mPhotoLocation = value;
        mUploadPoiInfoTextView.setText(value);
    }
    
    // 后台解码大图，完成后通知界面刷新
    private class BitmapDecodeReq implements WorkReq, Match4Req {
        public boolean mCancel = false;
        public FileInfo mFileInfo;
        public Handler mHandler;
        public Context mContext;
        public String mUrl;
        public String mFilePath;
        
        public BitmapDecodeReq(Context context, FileInfo fInfo, Handler handler) {
            mFileInfo = fInfo;
            mHandler = handler;
            mContext = context;
            // mUrl is what gets decoded, while mFilePath keys the cache entry and is the path
            // reported back to mHandler.
            mUrl = fInfo.getUrl();
            mFilePath = fInfo.getFullPath();
        }
        
        @Override
        public boolean matchs(WorkReq req) {
            if (req instanceof BitmapDecodeReq) {
                BitmapDecodeReq other = (BitmapDecodeReq) req;
                if (mFilePath.equals(other.mFilePath)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public void execute() {
            sendMessage(DECODE_START);
            int fileType = mFileInfo.fileType;
            Bitmap bitmap = null;
            if (fileType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                bitmap = Util.makeBitmap(-1, mMaxNumOfPixels, mUrl);
            }
            if (bitmap == null) {
                bitmap = Util.sNullBitmap;
            }
            synchronized (mImageLruCache) {
                mImageLruCache.put(mFilePath, bitmap);
            }
            sendMessage(DECODE_FINISH);
        }
        
        /**
         * A new Message is built for each send, carrying the path so the handler can find the
         * matching viewer slot.
         */
        private void sendMessage(int what) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = what;
                msg.obj = mFilePath;
                mHandler.sendMessage(msg);
            }
        }
        
        @Override
        public void cancel() {
            mCancel = true;
        }
    }
    
    private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i(TAG, "mImageView.getScale() = " + mImageView.getScale());
            if(mImageView.getScale() == 1.0f) {
                mImageView.zoomIn(2.0f, 500f);
            } else {
                mImageView.zoomOut(1.0f, 500f);
            }
            return super.onDoubleTap(e);
        }
    }
    
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mSendPhotoContainer.setAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.fragment_exit_left));
            mImageContainer.setAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.fragment_enter_left));
            mImageContainer.setVisibility(View.VISIBLE);
            mSendPhotoContainer.setVisibility(View.GONE);
            setImageBitmap(position);
            invalidateOptionsMenu();
        }
    }
    
    /**
     * Swipes past either end are ignored; otherwise the index moves by one and all three slots are
     * reloaded around it.
     */
    private ImageViewTouchBase.OnBitmapMoveListener mOnBitmapMoveListener = new ImageViewTouchBase.OnBitmapMoveListener() {

        @Override
        public void onMoveToPrev(ImageViewTouchBase view) {
            if(mCurrentPosition > 0) {
                mCurrentPosition--;
                setImageBitmap(mCurrentPosition);
            }
        }

        @Override
        public void onMoveToNext(ImageViewTouchBase view) {
            if(mCurrentPosition + 1 < mFileList.size()) {
                mCurrentPosition++;
                setImageBitmap(mCurrentPosition);
            }
        }
    };
    
    /**
     * Status codes compared against the values that onUploadStatus receives.
     */
    private static final int STATUS_INIT = 0;
    private static final int STATUS_UPLOAD = 1;
    private static final int STATUS_PUBLICH = 2;
    /**
     * Replaced in onCreate by the screen's pixel count before any decode is queued.
     */
    private int mMaxNumOfPixels = 384000;
    /**
     * Built by doUploadPhoto, kept after a failure so the send button can restart it, and cleared
     * by Cancel.
     */
    private Upload mUpload = null;
    /**
     * True from doUploadPhoto until a failure callback, Cancel or a completed publish.
     */
    private boolean mSending = false;
    /**
     * Starts empty and is set by a geocode reply or by picking a place; it is sent as the upload's
     * location.
     */
    private String mPhotoLocation = "";

    private TextView mUploadPoiInfoTextView;
    private ListView mUploadPoiInfoListView;
    private PoiItemAdaper mPoiItemAdaper;
    /**
     * Replaced by each geocode reply and then handed to mPoiItemAdaper.
     */
    private List<PoiInfo> mPoiList;
    
    private CheckBox mCheckPengYouQuan;
    private TextView mCheckTextPengYouQuan;
    
    public IWXAPI mApi;

    private GeoCoder mSearch; // 搜索模块
    
    private void doUploadPhoto() {
        // Uploading needs a cloud login; without one the user gets a toast and nothing is sent.
        CloudConfig.LoginUser user = CloudConfig.curUser();
        boolean login = user.isCloudLogin();
        if (!login) {
            Toast.makeText(this, getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
            mSending = false;
            return;
        }
        final String unionid = user.unionid;
        // mSending is set before the work is posted, so a second tap in between only shows the
        // dialog.
        mSending = true;
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                    mProgressDialog.setMessage(getString(R.string.tip_pickup_connecting));
                    if(!mProgressDialog.isShowing()) {
                        mProgressDialog
                                .show();
                    }
                    
                    Upload.UploadOption opt = new Upload.UploadOption();
                    opt.forumid = 1;
                    opt.uid = unionid;
                    opt.subject = mEditText.getText().toString().trim();
                    opt.location = mPhotoLocation;

                    // The progress map and byte totals are reset on each new upload. Every photo's
                    // size is added so that the per-file percentages in onUploadStatus add up to
                    // 100 for the whole set.
                    mUploadFiles.clear();
                    mUploadTotalSize = 0;
                    mUploadAlreadySize = 0;
                    for (FileInfo info : mFileList) {
                        Upload.UploadFile f = new Upload.UploadFile();
                        f.filename = info.getFullPath();
                        f.tag = 1;
                        opt.mFiles.add(f);
                        
                        mUploadFiles.put(f, info);
                        mUploadTotalSize += info.lsize;
                    }
                    
                    // The activity is passed in as the callback, so the upload's progress arrives
                    // in onUploadStatus.
                    mUpload = new Upload(opt);
                    mUpload.start(SendPhotoActivity.this);
            }
            
        });
    }
}
