/*
 * Runs a line-based TCP client for remote voice recognition. start() launches an output thread
 * that connects to the server, starts an input thread, and then drains a queue of outgoing
 * messages. The input thread parses blocks of "KEY:value" lines, each block ended by a blank line,
 * with NetRequest. It turns their REQ, TIPS and RESULT keys into onRemoteRecognize callbacks. The
 * output queue is also the lock and wait/notify monitor for mStopped, mSocket and the queue
 * itself. When either thread exits it calls end(), which closes the streams and socket so the
 * other thread unblocks too.
 */
package com.car.control.remotevoice;

import android.util.Log;

import com.car.common.voice.SuggestItem;
import com.car.control.util.NetworkListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;

public class NetClientImpl {
    private final static String TAG = "NetClientImpl";
    public final static boolean DEBUG = true;
    
    /**
     * Number of consecutive failed connect attempts, one second apart, before createConnection
     * gives up; with 10 the client keeps trying for about ten seconds.
     */
    private static final int MAX_CONNECT_TIME = 10;
    /**
     * Static, so the failure count is shared by every instance. It is reset when a connection
     * attempt starts, on success, and after giving up.
     */
    private static int sConnectTimeOut = 0;
    /**
     * Pending outgoing messages, and also the monitor that guards changes to mStopped and mSocket
     * and that the writer waits on.
     */
    private LinkedList<String> mOutputQueue;
    private Socket mSocket;
    /**
     * Volatile so both threads see a stop request in their loop conditions without holding the
     * queue lock.
     */
    volatile boolean mStopped;
    NetworkListener.ServerInfo mServerInfo;    
    /**
     * Reused buffer for building order messages; sendOrder locks it so concurrent callers don't
     * interleave their text.
     */
    private final StringBuffer mStringBuf = new StringBuffer(256);
    onRemoteRecognize mRemoteRecognizer;
    
    /**
     * Both streams are set by createConnection before mSocket is published. The input side is
     * buffered because NetRequest.readLine reads one byte per call.
     */
    OutputStream mOutStream;
    InputStream mInStream;

    /**
     * Receives the events decoded by inputRun on the input thread; onRecognizeError also comes
     * from the output thread when connecting gives up.
     */
    public interface onRemoteRecognize {

        void onRecognizeStart();
        
        void onRecognizeStop();
        
       void onVoiceBegin();
        
       void onVoiceEnd();
        
       void onTips(String Text);
        
       void onSuggestionResult(ArrayList<SuggestItem> list);

       void onRecognizeError();

       void onProgress(boolean show);
    }
    
    public NetClientImpl(NetworkListener.ServerInfo ServerInfo, onRemoteRecognize RemoteRecognizer) {
        mOutputQueue = new LinkedList<String>();
        mServerInfo = ServerInfo;
        mRemoteRecognizer = RemoteRecognizer;
    }
    
    /**
     * Retries the connect once a second until it succeeds, the client is stopped, or
     * MAX_CONNECT_TIME consecutive failures occur. On giving up it stops the client and reports
     * onRecognizeError. It returns normally in all three cases, so callers must check mStopped to
     * know whether a socket exists.
     */
    private void createConnection() throws IOException {
        sConnectTimeOut = 0;
        for (;! mStopped;) {
            try {
                Socket s = new Socket(mServerInfo.ipAddr, mServerInfo.port);
                // Disables Nagle's algorithm so short text messages are sent at once instead of
                // being held for coalescing.
                s.setTcpNoDelay(true);
                mOutStream = s.getOutputStream();
                mInStream = new BufferedInputStream(s.getInputStream());
                // mStopped is rechecked under the queue lock, so a concurrent askExit either sees
                // mSocket set and closes it, or is seen here and the new socket is closed.
                synchronized (mOutputQueue) {
                    if (mStopped) {
                        s.close();
                        break;
                    }
                    mSocket = s;
                }
                sConnectTimeOut = 0;
                break;
            } catch (Exception e) {
                ++sConnectTimeOut;
                Log.d(TAG, "Connect to " + mServerInfo.ipAddr + ":" + mServerInfo.port +
                        " failed:" + e.toString() + " sConnectTimeOut = " + sConnectTimeOut);
                // For example, the tenth failure raises the count to 10, which is not below the
                // limit, so the loop gives up instead of sleeping again.
                if (sConnectTimeOut < MAX_CONNECT_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    askExit();
                    sConnectTimeOut = 0;
                    if (null != mRemoteRecognizer ) {
                        mRemoteRecognizer.onRecognizeError();
                    }
                    return;
                }
            }
        }
        
        if (! mStopped) {
            Log.d(TAG, "Connect to server ok:" + mServerInfo.name);
        } else {
            Log.d(TAG, "Connect to server stopped:" + mServerInfo.name);
        }
    }
    
    /**
     * Blocks on the queue until a message arrives or the client stops, then writes the message as
     * UTF-8 and flushes. It returns only once mStopped is set; IO errors propagate to OutThread.
     * Messages are written unchanged, so each must already carry its terminating blank line.
     */
    void outputRun() throws IOException {
        String reply = null;
        byte nl[] = new byte[] { '\n' };
        for (;; ) {
            synchronized (mOutputQueue) {
                // The loop absorbs spurious wakeups: an empty poll just waits again.
                while (! mStopped) {                     
                    if ((reply = mOutputQueue.poll()) != null) {
                        break;
                    }
                    
                    try {
                        mOutputQueue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            
            // A message polled just before a stop is dropped rather than written.
            if (! mStopped) {
                if (DEBUG) {
                    Log.d(TAG, "-------------Reply-------------\n" + reply );
                }
                mOutStream.write(reply.getBytes("UTF-8"));
                mOutStream.flush();
            } else {
                return;
            }
        }
    }
    
    /**
     * parseRequest as shown either returns a request or throws, so this loop ends only by
     * exception. That is usually the IOException readLine raises at end of stream, after which
     * InThread calls end().
     */
    void inputRun() throws IOException {
        final byte[] inTempBuf = new byte[8192];
        NetRequest req = null;
        for (;(req = NetRequest.parseRequest(mInStream, inTempBuf)) != null;) {
            if (DEBUG) {
                Log.d(TAG, "----------Request----------\n" + req);
            }            
            // One request may carry REQ, TIPS and RESULT together; each is handled on its own, in
            // that order, and unknown REQ values are ignored.
            String request = req.getString("REQ","");
            if (request.length() > 0)
            {
                if (request.equals("QUIT")) 
                {
                    // QUIT stops the client before notifying, so by the time onRecognizeStop runs,
                    // queued outgoing messages have already been discarded.
                    askExit();
                    if (null != mRemoteRecognizer )
                    {
                        mRemoteRecognizer.onRecognizeStop();
                    }
                }
                else if (request.equals("START")) 
                {
                    if (null != mRemoteRecognizer )
                    {
                        mRemoteRecognizer.onRecognizeStart();
                    }
                }
                else if (request.equals("BEGIN"))
                {
                    if (null != mRemoteRecognizer )
                    {
                        mRemoteRecognizer.onVoiceBegin();
                    }
                }
                else if (request.equals("END"))
                {
                    if (null != mRemoteRecognizer )
                    {
                        mRemoteRecognizer.onVoiceEnd();
                    }
                }
                else if (request.equals("PROGRESS_SHOW"))
                {
                    if (null != mRemoteRecognizer )
                    {
                        mRemoteRecognizer.onProgress(true);
                    }
                }
                else if (request.equals("PROGRESS_UNSHOW"))
                {
                    if (null != mRemoteRecognizer )
                    {
                        mRemoteRecognizer.onProgress(false);
                    }
                }
            }
            String tips = req.getString("TIPS","");
            if (tips.length() > 0)
            {
                if (null != mRemoteRecognizer )
                {
                    mRemoteRecognizer.onTips(tips);
                }
            }
            // RESULT holds an item count, and the items sit under keys ITEM0, ITEM1, and so on.
            // For example, RESULT:3 with only ITEM0 and ITEM1 present gives a two-item list,
            // because the first missing key ends the scan. A non-numeric count throws
            // NumberFormatException, which ends the input thread.
            String result = req.getString("RESULT","");
            if (result.length() > 0)
            {
                ArrayList<SuggestItem> list = new ArrayList<>();
                int num = Integer.valueOf(result);
                for (int i = 0;i < num;i++)
                {
                    String obj = "ITEM" + i;
                    String s   = req.getString(obj,"");
                    if (s.length() > 0)
                    {
                        SuggestItem item = SuggestItem.cloneFrom(s);
                        list.add(item);
                    }
                    else
                    {
                        break;
                    }
                }
                if (null != mRemoteRecognizer )
                {
                    mRemoteRecognizer.onSuggestionResult(list);
                }
            }
        }
    }
    
    /**
     * Requests a stop from any thread: it sets the flag, drops queued messages, wakes the writer
     * and closes the socket, which makes the reader's blocked read fail. Repeated calls return at
     * once.
     */
    public void askExit() {
        Log.d(TAG, "askExit ...");
        if (mStopped) return;
        
        synchronized (mOutputQueue) {
            mStopped = true;
            mOutputQueue.clear();
            mOutputQueue.notifyAll();
            try {
                if (mSocket != null && ! mSocket.isClosed()) {                   
                    mSocket.close();
                    mSocket = null;
                }
            } catch (Exception e) {
                Log.w(TAG, "Exception:", e);
            }
        }
    }

    /**
     * Formats one order as an ORDER/ISLAST/RET block ending in an empty line, the framing
     * NetRequest.parseRequest expects, and queues it. For example, sendOrder("open", true, 0)
     * queues "ORDER:open\nISLAST:true\nRET:0\n\n".
     */
    public void sendOrder(String order, boolean isLast, final int ret) {
        String reply;
        synchronized (mStringBuf) {
            mStringBuf.setLength(0);
            mStringBuf.append("ORDER:").append(order).append("\n");
            mStringBuf.append("ISLAST:").append(isLast?"true":"false").append("\n");
            mStringBuf.append("RET:").append(ret).append("\n");
            mStringBuf.append("\n");
            reply = mStringBuf.toString();
        }
        
        outputMessage(reply);
    }
    
    /**
     * Teardown run by each thread as it exits; unlike askExit it also closes both streams. It
     * returns immediately when already stopped, whether by askExit or an earlier end().
     */
    void end() {
        if (mStopped) return;
    
        synchronized (mOutputQueue) {
            mStopped = true;
            mOutputQueue.clear();
            mOutputQueue.notifyAll();
            try {
                mInStream.close();
                mOutStream.close();
                if (mSocket != null && ! mSocket.isClosed()) {
                    mSocket.close();
                    mSocket = null;
                }
            } catch (Exception e) {
                Log.w(TAG, "Exception:", e);
            }
        }
    }
    
    /**
     * Enqueues a raw message and wakes the writer; after a stop the message is silently ignored.
     */
    void outputMessage(String message) {
        synchronized (mOutputQueue) {
            if (! mStopped) {
                mOutputQueue.add(message);
                mOutputQueue.notifyAll();
            }
        }
    }
    
    /**
     * Only the output thread starts here; it starts the input thread itself once connected, so
     * reading never begins before the streams exist.
     */
    public void start() {        
        OutThread o = new OutThread();
        o.start();
    }
    
    final class InThread extends Thread {
        public void run() {
            try {
                inputRun();
            } catch (IOException e) {
                // An IOException after a stop is the expected result of closing the socket, so
                // only errors during normal running are logged.
                if (! mStopped) {
                    Log.w(TAG, "Input IO error:", e);
                }
            } catch (Exception e) {
                Log.w(TAG, "Input error:", e);
            } finally {
                Log.d(TAG, "InThread exited.");
                end();
            }
        }
    }
    
    final class OutThread extends Thread {
        public void run() {
            try {
                createConnection();
                // createConnection returns without throwing when it gives up, so mStopped is what
                // tells whether a connection was made.
                if (! mStopped) {
                    InThread i = new InThread();
                    i.start();
                }
                // outputRun returns only once mStopped is set, so this loop ends with it.
                for (;! mStopped;) {
                    outputRun();
                }
            } catch (IOException e) {
                if (! mStopped) {
                    Log.w(TAG, "Run error:", e);                    
                }
            } catch (Exception e) {
                Log.w(TAG, "Run error:", e);
            } finally {
                Log.d(TAG, "OutThread exited.");
                end();
            }
        }
    }
}
