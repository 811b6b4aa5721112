package com.car.control.browser;

/**
 * A file shown in the browsers: name, folder path (ending in "/"), size, time and media type
 * (MediaStore.Files.FileColumns.MEDIA_TYPE_*). Remote files also carry their url and
 * thumbnail url.
 */
public class FileInfo {
    public String name;
    public String path = "";
    public String size = "";
    public long lsize;
    public long modifytime;
    public boolean isDirectory;
    public int fileType;
    public String url;
    public String thunbnailUrl;

    public FileInfo(String name, boolean isDirectory) {
        this.name = name;
        this.isDirectory = isDirectory;
    }

    public String getFullPath() {
        return path + name;
    }

    /** Where the file is read from: its url, or the local path. */
    public String getUrl() {
        return url != null ? url : getFullPath();
    }

    public String getThunbnailUrl() {
        return thunbnailUrl != null ? thunbnailUrl : getUrl();
    }

    @Override
    public String toString() {
        return "FileInfo{" + getFullPath() + ",size=" + size + "(" + lsize + "),time=" + modifytime
                + ",dir=" + isDirectory + ",type=" + fileType + (url != null ? ",url=" + url : "") + "}";
    }
}
