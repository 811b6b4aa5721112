/*
 * Parses one request from a byte stream into a string map and offers typed getters that fall back
 * to a default when a key is missing. A request is a series of "KEY:value" lines ending in '\n',
 * closed by an empty line. NetClientImpl calls parseRequest repeatedly with one shared scratch
 * buffer.
 */
package com.car.control.remotevoice;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class NetRequest {
    private static final String TAG = "NetRequest";
    
    int contentLength;
    Map<String, String> headers;
    
    public NetRequest() {
        contentLength = 0;
        headers = new HashMap<String, String>();
    }
    
    /**
     * Reads lines until an empty one. Each line splits at its first colon only, so "TIME:12:30"
     * gives key TIME and value "12:30". Nothing is trimmed, so "REQ: QUIT" stores " QUIT". A
     * repeated key keeps its later value, and a line with no colon throws RuntimeException.
     */
    static NetRequest parseRequest(InputStream in, byte[] tmpBuffer) throws IOException {
        NetRequest r = new NetRequest();
        Map<String, String> headers = r.headers;
        for (;;) {
            String line = readLine(in, tmpBuffer);
            if (line.equals("")) {
                return r;
            }
            
            String values[] = line.split(":", 2);
            if (values.length == 2) {
                Log.d(TAG,values[0] + "=" + values[1]);
                headers.put(values[0], values[1]);
            } else {
                throw new RuntimeException("Bad header line:" + line);
            }
        }
    }
    
    /**
     * Collects bytes up to '\n' in tmpBuffer and decodes them as UTF-8 without the newline; a '\r'
     * before it would stay in the string. End of stream before a newline throws IOException and
     * discards the partial line. A line longer than tmpBuffer overruns the array, and that
     * exception is logged with the buffer contents and rethrown.
     */
    static final String readLine(InputStream in, byte[] tmpBuffer) throws IOException {
        int count = 0;
        int c;
        
        try {
            for (;(c = in.read()) != -1 && c != '\n';) {
                tmpBuffer[count++] = (byte)c; 
            }
            
            if (c == -1) {
                Log.d(TAG,"throw exception");
                throw new IOException("socket error");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.w(TAG, "Header length is too large:" + e + "\r\n" + new String(tmpBuffer, 0, tmpBuffer.length, "UTF-8"));
            throw e;
        }
        
        return new String(tmpBuffer, 0, count, "UTF-8");
    }
    
    public String getString(String name) {
        return headers.get(name);
    }
    
    public String getString(String name, String defValue) {
        String ret = headers.get(name);
        return (ret != null) ? ret : defValue;
    }
    
    /**
     * A key that is present but not numeric throws NumberFormatException instead of yielding
     * defValue.
     */
    public int getInt(String name, int defValue) {
        String ret = headers.get(name);
        if (ret == null) {
            return defValue;
        } else {
            return Integer.parseInt(ret);
        }
    }
    
    public float getFloat(String name, float defValue) {
        String ret = headers.get(name);
        if (ret == null) {
            return defValue;
        } else {
            return Float.parseFloat(ret);
        }
    }
    
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; any other present value
     * gives false.
     */
    public boolean getBoolean(String name, boolean defValue) {
        String ret = headers.get(name);
        if (ret == null) {
            return defValue;
        } else {
            return Boolean.parseBoolean(ret);
        }
    }
    
    /**
     * Emits the same KEY:value line format but without the closing blank line, in HashMap order.
     */
    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer(256);
        for (Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            buf.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }
        
        return buf.toString();
    }
}
