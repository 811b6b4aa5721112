/*
 * Shows the app version in an about panel and can slide a share panel over it. Share buttons build
 * a message from the app name, a tip string and the site address, then pass it to an SMS composer,
 * a chooser limited to one package, an explicit activity in a fixed package, an open chooser, or
 * WXManager's web page share. The action bar home item and the cancel button both go through
 * onBackPressed, which closes the share panel first and leaves the activity only when the panel is
 * already hidden. The site address opened from the main page button depends on flags of
 * CloudConfig's current user.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.car.control.BaseActivity;
import com.car.control.wxapi.WXManager;
import com.mibevel.rearviewmirror.R;

public class AboutActivity extends BaseActivity {

    /**
     * Both panels are assigned later in onCreate, but before any click listener that reads them
     * can fire.
     */
    private View mAboutView;
    private View mShareView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        ActionBar actionBar = getActionBar();
        
        if(actionBar != null)
        {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            
            BaseActivity.setActionBarMidtitleAndUpIndicator(this, 
                    getString(R.string.setting_about),getString(R.string.setting_fragment));
        }
        TextView about_detail = (TextView)findViewById(R.id.app_about_detail);
        // getVersion returns an empty string on failure, so the label then ends in a space.
        about_detail.setText(getString(R.string.title_about) + " " + getVersion());
        
        // The share panel slides in while the about panel plays its exit animation; both stay in
        // the layout and only the share panel's visibility changes.
        findViewById(R.id.setting_share).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mShareView.setAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.cloudview_enter));
                mAboutView.startAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.root_cloudview_exit));
                
                mShareView.setVisibility(View.VISIBLE);
                // The title switch is given the clicked view rather than the activity.
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, 
                        getString(R.string.post_image_video_share));
                
            }
        });
        findViewById(R.id.setting_view_main_page).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String url = "http://www.mainsite.example";
                // The second address is used when the current user's usingGoogleMap or
                // isOverseaDev flag is set.
                if(CloudConfig.curUser().usingGoogleMap() || CloudConfig.curUser().isOverseaDev())
                {
                    url = "http://www.globalsite.example";
                }
                final Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        mAboutView = findViewById(R.id.about_view);
        mShareView = findViewById(R.id.share_view);
        
        findViewById(R.id.setting_fb_send).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Limits the chooser to one fixed package; the button is hidden below when
                // isFBLogin is false.
                sendToOthers("http://www.mainsite.example","com.facebook.katana");
            }
        });
        if(!CloudConfig.curUser().isFBLogin())
        {
            findViewById(R.id.setting_fb_send).setVisibility(View.GONE);
        }
        findViewById(R.id.setting_weixin_send).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(CloudConfig.curUser().isFBLogin())
                {
                    sendToWeiXin("http://www.mainsite.example");
                }else
                {
                    sendToWeiXin("http://www.mainsite.example");
                }
            }
        });
        findViewById(R.id.setting_qq_friend_send).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(CloudConfig.curUser().isFBLogin())
                {
                    shareQQ("http://www.mainsite.example");
                }else
                {
                  shareQQ("http://www.mainsite.example");
                }
            }
        });
        findViewById(R.id.setting_short_msg_send).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(CloudConfig.curUser().isFBLogin())
                {
                    sendSMS("http://www.mainsite.example");
                }else
                {
                    sendSMS("http://www.mainsite.example");
                }
            }
        });
        findViewById(R.id.setting_other_send).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(CloudConfig.curUser().isFBLogin())
                {
                    sendToOthers("http://www.mainsite.example");
                }else
                {
                    sendToOthers("http://www.mainsite.example");
                }
            }
        });
        findViewById(R.id.setting_cancel_send).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item is reported as consumed; home goes through onBackPressed so an open share
        // panel closes first.
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            onBackPressed();
        }
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
        // Plays the share-open animations in reverse and restores the about title.
        if(mShareView.getVisibility() == View.VISIBLE)
        {
            mShareView.setAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.cloudview_exit));
            mAboutView.startAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.root_cloudview_enter));
            mShareView.setVisibility(View.GONE);
            BaseActivity.setActionBarMidtitleAndUpIndicator(this,getString(R.string.setting_about));
         }else
         {
             super.onBackPressed();
         }
    }
    
    private String getVersion() {
        try {
            PackageManager manager = getPackageManager();
            // Flags 0 request only basic package data, which includes versionName.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    //分享到微信
    private void sendToWeiXin(String text) {
        // Shares a web page titled with the app name, described by the tip string and using the
        // launcher icon as its thumbnail; false is passed to shareWebPage as given.
        String webPageUrl = text; 
        String title = getString(R.string.app_name);
        String description = getString(R.string.tip_app);
        
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
        
        WXManager.getInstance().shareWebPage(false, webPageUrl, title, description, thumb);
    }
    //分享短信
    private void sendSMS(String text)
    {
        String SmsBody = ""; 
        // Body reads as app name, comma, tip, colon, link, e.g. "Name,Tip:" followed by the
        // address.
        SmsBody = getString(R.string.app_name) + ","
                + getString(R.string.tip_app) + ":"
                + text;  
        // "smsto:" with no number leaves choosing the recipient to the user.
        Uri smsToUri = Uri.parse("smsto:");  
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri); 
        sendIntent.putExtra("sms_body", SmsBody); 
        sendIntent.setType("vnd.android-dir/mms-sms"); 
        // When no activity handles the intent, startActivity throws; the exception is logged and
        // nothing else happens.
        try {
            startActivity(sendIntent); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void shareQQ(String text)
    {
        String SmsBody = ""; 
        SmsBody = getString(R.string.app_name) + ","
                + getString(R.string.tip_app) + ":"
                + text;  
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, SmsBody);
        sendIntent.setType("text/plain");
        try {
            // Targets an explicit activity in a fixed package; if that app is not installed, the
            // exception is caught and logged.
            sendIntent.setClassName("com.tencent.mobileqq", 
                    "com.tencent.mobileqq.activity.JumpActivity");
            startActivity(sendIntent); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void sendToOthers(String text){
        // A null package leaves the chooser open to every app that handles plain text.
        sendToOthers(text, null);
    }
    /**
     * The subject carries the app name and tip, while the text carries only the link; with a
     * package set, the chooser lists only that package's targets.
     */
    private void sendToOthers(String text,String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND); 
        if(packageName != null)
        {
            shareIntent.setPackage(packageName);
        }
        shareIntent.setType("text/plain"); 
        String subject = getString(R.string.app_name) + ","
                + getString(R.string.tip_app);
        
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        if(subject!=null) {
              shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        
      try {
          startActivity(Intent.createChooser(shareIntent, getString(R.string.post_image_video_share))); 
      } catch (Exception e) {
          e.printStackTrace();
      }
      
  }   
}
