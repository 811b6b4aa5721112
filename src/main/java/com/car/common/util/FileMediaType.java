package com.car.common.util;

import android.provider.MediaStore;

import java.util.Locale;

/**
 * File kinds by name: MIME types for opening/sharing and MediaStore media types.
 */
public class FileMediaType {
	public static final int TYPE_ALL = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;

	private static final String[] IMAGE_EXT = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp"};
	private static final String[] VIDEO_EXT = {".mp4", ".3gp", ".ts", ".mov", ".avi", ".mkv"};
	private static final String[] AUDIO_EXT = {".mp3", ".aac", ".amr", ".wav", ".m4a"};

	/** 1 image, 2 video, anything else any type. */
	public static String getOpenMIMEType(int type) {
		if (type == TYPE_IMAGE) {
			return "image/*";
		} else if (type == TYPE_VIDEO) {
			return "video/*";
		}
		return "*/*";
	}

	private static boolean endsWith(String name, String[] exts) {
		for (String ext : exts) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/** MediaStore.Files.FileColumns.MEDIA_TYPE_* of a file name. */
	public static int getMediaType(String filename) {
		String name = filename == null ? "" : filename.toLowerCase(Locale.US);
		if (endsWith(name, IMAGE_EXT)) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		} else if (endsWith(name, VIDEO_EXT)) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		} else if (endsWith(name, AUDIO_EXT)) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		}
		return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
	}
}
