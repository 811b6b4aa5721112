package com.car.control.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.baidu.mapapi.BMapManager;
import com.car.common.util.FileMediaType;
import com.mibevel.rearviewmirror.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ShareUtil {

    /*
     * 将数组格式化list
     * */
	public static ArrayList<File> file2List(File... shareFile)
	{
		// Passing no files yields an empty list, which buildShareIntent cannot handle.
		ArrayList<File> shareFileList = new ArrayList<File>();
		
		Collections.addAll(shareFileList, shareFile);
		return shareFileList;
	}
	
	/*
	 * 分享文件到微信朋友圈
	 */
	public static void shareFileToPengYouQuan(Context context, ArrayList<File> shareFileList, String mineType) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
		// Naming an explicit component skips the chooser; if that app is absent, startActivity
		// throws and the exception is only printed.
		buildShareIntent(context, intent, true,shareFileList,mineType);

		// Starts the activity from BMapManager's context rather than the passed one; the
		// FLAG_ACTIVITY_NEW_TASK set in buildShareIntent allows this.
		try {
			// 以防未安装微信
			BMapManager.getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void shareFileToWechat(Context context, ArrayList<File> shareFileList,String mineType) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
        buildShareIntent(context,intent,true,shareFileList,mineType);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void shareFileToQQ(Context context, ArrayList<File> shareFileList,String mineType) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
        buildShareIntent(context,intent,true,shareFileList,mineType);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void shareFileToOthers(Context context, String packageName, ArrayList<File> shareFileList,String mineType) {
		Intent intent = new Intent();
		// With a null package, the chooser lists every app that handles the intent's type.
		if(packageName != null){
			intent.setPackage(packageName);
		}
		buildShareIntent(context,intent,true,shareFileList,mineType);
		try {
			context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_flie)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 分享到carlife
	 */
	public static void shareFileToCarLife(Context context,ArrayList<File> shareFileList,String mineType) {
		Intent intent = new Intent();
		buildShareIntent(context,intent,false,shareFileList,mineType);
		
        // Only the exact MIME strings from FileMediaType select a screen; any other type leaves
        // the intent without a class, so it resolves as an implicit send.
        if (mineType.equals(FileMediaType.getOpenMIMEType(FileMediaType.TYPE_VIDEO))) {
            intent.setClass(BMapManager.getContext(),EditVideoActivity.class); //视频，跳到编辑界面
        } else if (mineType.equals(FileMediaType.getOpenMIMEType(FileMediaType.TYPE_IMAGE))) {
            intent.setClass(BMapManager.getContext(),SendPhotoActivity.class);    //图片，跳到发布界面
        }
		
        try {
            context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 分享视频到YOUTUBE，一次只分享第一个
	 */
	public static void shareFile2Youtube(Context context, ArrayList<File> shareFileList,String mineType) {
		Intent intent = new Intent();
		intent.setPackage("com.google.android.youtube");
		// Keeps only the first file. An empty list throws IndexOutOfBoundsException here, outside
		// the try, before anything is sent.
		File shareFile = shareFileList.get(0);
		shareFileList = new ArrayList<File>();
		shareFileList.add(shareFile);
		buildShareIntent(context,intent,true,shareFileList,mineType);
		
		try{
			context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_flie)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the app targets an SDK below N. It also returns null when this package
	 * declares no provider of the androidx FileProvider class; getProviderInfo then throws, and
	 * the catch falls through to null.
	 */
	private static String getFileProviderAuthority(Context context){
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
			int version = info.targetSdkVersion;
			if(version < Build.VERSION_CODES.N){
				// can't use content:// for other apps
				return null;
			}
			ComponentName component = new ComponentName(packageName, "androidx.core.content.FileProvider");
			ProviderInfo providerInfo = packageManager.getProviderInfo(component, 0);
			if(providerInfo != null){
				return providerInfo.authority;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// send file use content:// for targetSdk >= 24, or file:// otherwise
	private static void buildShareIntent(Context context, Intent intent, boolean useFileProvider, ArrayList<File> shareFileList, String type) {
		intent.setType(type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Kdescription", context.getString(R.string.tip_share_view_title));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.tip_share_view_title));

		ArrayList<Uri> shareFileUriList = new ArrayList<Uri>(shareFileList.size());
		// Looked up even when the caller turned FileProvider off; the result is used only if all
		// three checks below pass.
		String fileProviderAuthority = getFileProviderAuthority(context);
		if(useFileProvider){
			useFileProvider = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
			if(useFileProvider){
				if(fileProviderAuthority == null){
					// not declare FileProvider info in AndroidManifest
					useFileProvider = false;
				}
			}
		}

		for (File sf : shareFileList) {
			if(useFileProvider){
				// Builds the URI with BMapManager.getContext() rather than the passed context.
				Uri contentUri = FileProvider.getUriForFile(BMapManager.getContext(), fileProviderAuthority, sf);
				shareFileUriList.add(contentUri);
			}else{
				shareFileUriList.add(Uri.fromFile(sf));
			}
		}
		// For example, two files produce ACTION_SEND_MULTIPLE with a URI list, one file produces
		// ACTION_SEND with a single URI, and zero files reach get(0) and throw.
		if (shareFileUriList.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFileUriList);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, shareFileUriList.get(0));
		}
	}
}
