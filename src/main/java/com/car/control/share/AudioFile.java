/*
 * A File that also carries a start and end value, set together by setInterval and both 0 until
 * then. The constructors only forward to File's.
 */
package com.car.control.share;

import java.io.File;
import java.net.URI;

class AudioFile extends File {
    
    private long start = 0;
    private long end   = 0;

    public AudioFile(File dir, String filename) {
        super(dir, filename);
    }

    public AudioFile(String path) {
        super(path);
    }

    public AudioFile(String dirPath, String filename) {
        super(dirPath, filename);
    }

    public AudioFile(URI uri) {
        super(uri);
    }
    
    public void setInterval(final long start, final long end) {
        this.start = start;
        this.end = end;
    }
    
    public long getStart() {
        return start;
    }
    
    public long getEnd() {
        return end;
    }
}
