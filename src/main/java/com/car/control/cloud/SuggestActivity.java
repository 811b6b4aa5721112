/*
 * Collects feedback text and an optional contact, and posts them to the API server on a background
 * thread. The send button checks input on the UI thread, requiring non-empty content and a cloud
 * login, then starts suggestThread. That thread builds the JSON body in sendFeedback2Server and
 * sends it through callAPIServer. The response callback runs on that worker thread, so it reports
 * only by sending MSG_FEEDBACK_SUCCESSFUL or MSG_FEEDBACK_FAIL to mHandler, which shows the result
 * toast and, on success, clears both fields.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.mibevel.rearviewmirror.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestActivity extends BaseActivity {
    private static final String TAG = "CarSvc_SuggestActivity";
    /**
     * Message codes passed from the worker thread to mHandler to report the outcome of a send.
     */
    private static final int MSG_FEEDBACK_SUCCESSFUL = 100;
    private static final int MSG_FEEDBACK_FAIL = 101;

    private EditText mEditTextSuggest;
    private EditText mEditTextSuggestContact;
    private Button mBtnSendSuggest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            BaseActivity.setActionBarMidtitleAndUpIndicator(this,
                    getString(R.string.setting_suggest), getString(R.string.setting_fragment));

        }

        mEditTextSuggest = (EditText)findViewById(R.id.suggest_edit);
        mEditTextSuggestContact = (EditText)findViewById(R.id.contact_edit);
        mBtnSendSuggest = (Button)findViewById(R.id.suggest_send);
        mBtnSendSuggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the soft keyboard first, whether or not the send goes ahead after the
                // checks below.
                inputManager.hideSoftInputFromWindow(mEditTextSuggest.getWindowToken(),0);

                String content = mEditTextSuggest.getText().toString();
                String contact = mEditTextSuggestContact.getText().toString();
                // Only completely empty content is refused, so whitespace-only text passes; the
                // contact field may be left empty.
                if(content.equals("")) {
                    Toast.makeText(SuggestActivity.this,
                            getString(R.string.setting_suggest_blank), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The request body uses the current user's authorid and nickname, so a user who is
                // not logged in is stopped here.
                if(!CloudConfig.curUser().isCloudLogin()) {
                    Toast.makeText(SuggestActivity.this,
                            getString(R.string.setting_suggest_need_login), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                Toast.makeText(SuggestActivity.this,
                        getString(R.string.setting_suggest_sending), Toast.LENGTH_SHORT).show();

                // Network I/O runs on this new thread; each tap starts another one, so quick
                // repeated taps send the same feedback more than once.
                new suggestThread(content, contact).start();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so items other than home are also reported as handled.
        return true;
    }

    /**
     * Holds the two strings captured at tap time and runs the whole request off the UI thread.
     */
    private class suggestThread extends Thread {
        private String suggestComment;
        private String suggestContact;

        public suggestThread(String comment, String contact) {
            suggestComment = comment;
            suggestContact = contact;
        }

        @Override
        public void run() {
            sendFeedback2Server(suggestComment, suggestContact);
        }

    }

    /**
     * Built during field initialisation on the UI thread with the no-argument constructor, so it
     * is bound to the main looper and handleMessage can touch the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FEEDBACK_SUCCESSFUL:
                    Toast.makeText(SuggestActivity.this,
                            getString(R.string.setting_suggest_thanks), Toast.LENGTH_SHORT).show();
                    mEditTextSuggest.setText("");
                    mEditTextSuggestContact.setText("");
                    break;
                case MSG_FEEDBACK_FAIL:
                    Toast.makeText(SuggestActivity.this,
                            getString(R.string.setting_suggest_failed), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Builds the body with from, username, content and cellphone; a JSONException returns without
     * sending any message, so the user then sees no result toast.
     */
    private void sendFeedback2Server(String comment, String contact) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("from", CloudConfig.curUser().authorid);
            jso.put("username", CloudConfig.curUser().nickname);
            jso.put("content", comment);
            jso.put("cellphone", contact);

        } catch (JSONException e) {
            Log.e(TAG, "feedbackadd  json err:", e);
            return;
        }

        callAPIServer("feedbackadd", jso, new FBResponseHandler() {
            @Override
            public void onResponse(int code, byte[] content, int length) {
                try {
                    // Decodes the first length bytes with the platform default charset; null
                    // content becomes the text null, used only in the log line.
                    String reply = (content == null) ? "null" : new String(content, 0, length);

                    // Success needs HTTP 200, a body and ret 0 inside it; every other path, parse
                    // errors included, falls through to MSG_FEEDBACK_FAIL.
                    if (code == 200 && content != null) {
                        JSONObject jso = new JSONObject(reply);
                        int ret = jso.optInt("ret", -1);
                        if(ret == 0) {
                            mHandler.sendEmptyMessage(MSG_FEEDBACK_SUCCESSFUL);
                            return;
                        }
                        else {
                            Log.w(TAG, "feedbackadd err:"+reply);
                        }
                    }
                } catch(Exception e) {
                    Log.w(TAG, "feedbackadd exception:", e);
                }
                mHandler.sendEmptyMessage(MSG_FEEDBACK_FAIL);
            }
        });
    }

    interface FBResponseHandler {
        void onResponse(int code, byte[] content, int length);
    }

    /**
     * Posts funcName followed directly by the JSON text as the raw body, for example feedbackadd
     * then {"from":...}, reads the reply into a 16384-byte buffer and passes it to cb, using code
     * -1 with null content on any failure.
     */
    private void callAPIServer(String funcName, JSONObject jso, FBResponseHandler cb) {
        HttpURLConnection conn = null;
        String sss = funcName + jso.toString();

        try{
            URL url = new URL("http://ws.vendor.example:10000/api/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            byte[] postdata = sss.getBytes();
            // Fixed-length streaming sends the Content-Length header up front instead of buffering
            // the whole body.
            conn.setFixedLengthStreamingMode(postdata.length);
            OutputStream os = conn.getOutputStream();
            os.write(postdata);
            os.flush();
            byte[] buf = new byte[16384];

            // getContentLength returns -1 when the server sends no length; only lengths from 1 to
            // 16383 are read, and anything else, including an empty or larger reply, counts as
            // failure.
            int ContentLength = conn.getContentLength();
            if ( ContentLength > 0 && ContentLength < 16384) {
                int total = 0;
                InputStream in = conn.getInputStream();
                do {
                    // Reads into the unused rest of the buffer until ContentLength bytes have
                    // arrived or the stream ends early.
                    int have = in.read(buf, total, 16384 - total);
                    if (have <= 0) break;
                    total += have;

                } while (total < ContentLength);
                 // A short read, where the stream ended before ContentLength bytes arrived, is
                 // reported as failure with code -1.
                 if (total == ContentLength) {
                     Log.d(TAG, "Read ContentLength:" + ContentLength);
                     cb.onResponse(conn.getResponseCode(), buf, total);
                } else {
                    cb.onResponse(-1, null, 0);
                    Log.w(TAG, "Unmatch ContentLength:" + ContentLength + ",read:" + total);
                }
            } else {
               cb.onResponse(-1, null, 0);
                Log.e(TAG, "ContentLength:" + ContentLength + " err");
            }

        } catch (Exception e) {
            Log.w(TAG, "callAPIServer err:", e);
            cb.onResponse(-1, null, 0);
        } finally {
            // Disconnecting in finally releases the connection whether the call succeeded, failed
            // or threw.
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
}
