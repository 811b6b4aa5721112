/*
 * Drives a status TextView from download events, using one state object per download phase.
 * setEvent maps the event's flag to a state, setState writes that state's text at once, and
 * handleClick asks the current state which Callback action a tap triggers. It starts in Normal
 * with empty text. Flags not listed in setEvent leave the state unchanged.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog;

import android.widget.TextView;

import zlc.season.rxdownload.entity.DownloadEvent;

public class DownloadController {
  private DownloadState mState;
  private TextView mStatus;

  public DownloadController(TextView status) {
    mStatus = status;
    setState(new Normal());
  }

  /**
   * The text is written here, so every state change, including the one in the constructor, updates
   * the view immediately.
   */
  public void setState(DownloadState state) {
    mState = state;
    mState.setText(mStatus);
  }

  public void setEvent(DownloadEvent event) {
    final int flag = event.getFlag();
    switch (flag) {
      case 9991:
        setState(new Waiting());
        break;
      case 9992:
        setState(new Started());
        break;
      case 9993:
        setState(new Paused());
        break;
      case 9994:
        setState(new Canceled());
        break;
      case 9995:
        setState(new Completed());
        break;
      case 9996:
        setState(new Failed());
        break;
      case 9990:
        setState(new Normal());
        break;
      case 9999:
        setState(new Deleted());
        break;
    }
  }

  /**
   * Waiting cancels, Started pauses, Completed installs, and every other state starts the
   * download.
   */
  public void handleClick(Callback callback) {
    mState.handleClick(callback);
  }

  /**
   * Each state supplies its status text and its tap action and holds no data, so a new instance
   * per event is enough.
   */
  abstract static class DownloadState {
    abstract void setText(TextView status);

    abstract void handleClick(Callback callback);
  }

  public interface Callback {
    void startDownload();

    void pauseDownload();

    void cancelDownload();

    void install();
  }

  public static class Waiting extends DownloadState {

    @Override
    void setText(TextView status) {
      status.setText("等待中...");
    }

    @Override
    void handleClick(Callback callback) {
      callback.cancelDownload();
    }
  }

  public static class Started extends DownloadState {

    @Override
    void setText(TextView status) {
      status.setText("下载中...");
    }

    @Override
    void handleClick(Callback callback) {
      callback.pauseDownload();
    }
  }

  public static class Paused extends DownloadState {

    @Override
    void setText(TextView status) {
      status.setText("下载已暂停");
    }

    @Override
    void handleClick(Callback callback) {
      callback.startDownload();
    }
  }

  public static class Canceled extends DownloadState {

    @Override
    void setText(TextView status) {
      status.setText("下载已取消");
    }

    @Override
    void handleClick(Callback callback) {
      callback.startDownload();
    }
  }

  public static class Completed extends DownloadState {

    @Override
    void setText(TextView status) {
      status.setText("下载已完成");
    }

    @Override
    void handleClick(Callback callback) {
      callback.install();
    }
  }

  public static class Failed extends DownloadState {

    @Override
    void setText(TextView status) {
      status.setText("下载失败");
    }

    @Override
    void handleClick(Callback callback) {
      callback.startDownload();
    }
  }

  public static class Normal extends DownloadState {

    @Override
    void setText(TextView status) {
      status.setText("");
    }

    @Override
    void handleClick(Callback callback) {
      callback.startDownload();
    }
  }

  /**
   * Shows the same text as Canceled and, like it, restarts the download on tap.
   */
  public static class Deleted extends DownloadState {

    @Override
    void setText(TextView status) {
      status.setText("下载已取消");
    }

    @Override
    void handleClick(Callback callback) {
      callback.startDownload();
    }
  }
}
