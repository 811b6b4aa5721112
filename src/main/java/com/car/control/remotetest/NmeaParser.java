/*
 * Turns NMEA text into one shared satellite table. parse splits the input into lines and runs each
 * through parseSentence under the object lock. GSV data builds up per talker in a pending group,
 * and when the group's last sentence arrives it replaces that constellation's entries. GSA
 * sentences maintain the set of PRNs used in the fix, and getSatelliteList joins the two by
 * stamping usedInFix. Listeners run outside the lock, on the calling thread, after any input that
 * completed a group.
 */
package com.car.control.remotetest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads satellite status from NMEA text: GSV sentences give the satellites in view, GSA the
 * ones used in the fix. BeiDou satellites (talker BD or GB) are numbered from 201. Listeners
 * are told after the last sentence of each GSV group.
 */
public class NmeaParser {
    /**
     * Lazily created instance shared by every caller of getNMEAParser.
     */
    private static NmeaParser sParser;

    public interface NmeaUpdateViewListener {
        void onViewupdateNotify();
    }

    private final List<NmeaUpdateViewListener> mListeners = new ArrayList<NmeaUpdateViewListener>();
    /**
     * Keyed by adjusted PRN; insertion order gives the order of getSatelliteList.
     */
    private final Map<Integer, SatelliteInfo> mSatellites = new LinkedHashMap<Integer, SatelliteInfo>();
    /**
     * GSV groups still being assembled, one per talker ID, until a sentence's number equals the
     * group total.
     */
    private final Map<String, Map<Integer, SatelliteInfo>> mPending = new LinkedHashMap<String, Map<Integer, SatelliteInfo>>();
    /**
     * PRNs used in the fix, adjusted the same way as the mSatellites keys.
     */
    private final Set<Integer> mUsed = new HashSet<Integer>();
    /**
     * True right after a GN GSA, so a run of GN GSA sentences (one per constellation) adds up
     * instead of each clearing the last.
     */
    private boolean mGnGsa;

    public static synchronized NmeaParser getNMEAParser() {
        if (sParser == null) {
            sParser = new NmeaParser();
        }
        return sParser;
    }

    public synchronized void addSVUpdateListener(NmeaUpdateViewListener l) {
        // Null and duplicate registrations are ignored.
        if (l != null && !mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public synchronized void removeSVUpdateListener(NmeaUpdateViewListener l) {
        mListeners.remove(l);
    }

    public synchronized void clearSatelliteList() {
        mSatellites.clear();
        mPending.clear();
        mUsed.clear();
    }

    public synchronized List<SatelliteInfo> getSatelliteList() {
        List<SatelliteInfo> list = new ArrayList<SatelliteInfo>();
        for (SatelliteInfo s : mSatellites.values()) {
            // Stamps usedInFix on the shared objects themselves, so entries in lists returned
            // earlier change as well.
            s.usedInFix = mUsed.contains(s.prn);
            list.add(s);
        }
        return list;
    }

    /** Parses one or more sentences separated by line breaks. */
    public void parse(String nmea) {
        if (nmea == null) {
            return;
        }
        boolean updated = false;
        synchronized (this) {
            // Splits on runs of CR/LF; an empty leading piece fails the '$' test and is skipped.
            for (String line : nmea.split("[\r\n]+")) {
                updated |= parseSentence(line.trim());
            }
        }
        if (updated) {
            List<NmeaUpdateViewListener> ls;
            synchronized (this) {
                // Listeners are copied under the lock and called outside it, so a callback can
                // register or unregister listeners without disturbing this loop.
                ls = new ArrayList<NmeaUpdateViewListener>(mListeners);
            }
            for (NmeaUpdateViewListener l : ls) {
                l.onViewupdateNotify();
            }
        }
    }

    private static int toInt(String s, int def) {
        try {
            // Parsed as a float and truncated, so "35.5" gives 35; empty or malformed fields give
            // def.
            return s.isEmpty() ? def : (int) Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int prn(String talker, int prn) {
        // Example: BD PRN 5 becomes 205, while 210 is left as 210; other talkers are never
        // remapped.
        return ("BD".equals(talker) || "GB".equals(talker)) && prn < 200 ? prn + 200 : prn;
    }

    /** True when a GSV group was completed. */
    private boolean parseSentence(String s) {
        // Lines without a leading '$' or shorter than seven characters are ignored.
        if (!s.startsWith("$") || s.length() < 7) {
            return false;
        }
        int star = s.indexOf('*');
        // The checksum after '*' is dropped unchecked; limit -1 keeps trailing empty fields so
        // field positions stay fixed.
        String[] f = (star > 0 ? s.substring(1, star) : s.substring(1)).split(",", -1);
        // Example: "GPGSV" gives talker "GP" and type "GSV".
        String talker = f[0].substring(0, 2), type = f[0].substring(2);
        // Fields 3 to 14 are the twelve PRN slots; a shorter GSA falls through and is ignored.
        if (type.equals("GSA") && f.length >= 15) {
            // A single-constellation GSA clears only its own used PRNs (BD/GB those above 200,
            // others the rest), and only for PRNs present in mSatellites.
            if (!talker.equals("GN")) {
                for (SatelliteInfo si : mSatellites.values()) {
                    if (("BD".equals(talker) || "GB".equals(talker)) == (si.prn > 200)) {
                        mUsed.remove(si.prn);
                    }
                }
            } else if (!mGnGsa) {
                // The first GN GSA of a run clears every used PRN; the following ones in the same
                // run only add.
                mUsed.clear();
            }
            mGnGsa = talker.equals("GN");
            for (int i = 3; i < 15; i++) {
                int p = toInt(f[i], 0);
                if (p > 0) {
                    mUsed.add(prn(talker, p));
                }
            }
            return false;
        }
        // Any other sentence ends a run of GN GSA sentences.
        mGnGsa = false;
        if (!type.equals("GSV") || f.length < 4) {
            return false;
        }
        // Field 1 is the group's sentence count and field 2 this sentence's number, e.g.
        // "$GPGSV,3,1,..." opens a three-sentence group.
        int total = toInt(f[1], 0), num = toInt(f[2], 0);
        Map<Integer, SatelliteInfo> group = mPending.get(talker);
        // Sentence 1 always starts a fresh group, dropping an unfinished one; a later sentence
        // with no group also starts one.
        if (num == 1 || group == null) {
            group = new LinkedHashMap<Integer, SatelliteInfo>();
            mPending.put(talker, group);
        }
        // Each satellite takes four fields from index 4 (PRN, elevation, azimuth, SNR); a block
        // needs the first three, and a missing SNR counts as 0.
        for (int i = 4; i + 2 < f.length; i += 4) {
            int p = toInt(f[i], 0);
            if (p <= 0) {
                continue;
            }
            SatelliteInfo si = new SatelliteInfo(prn(talker, p));
            si.elevation = toInt(f[i + 1], 0);
            si.azimuth = toInt(f[i + 2], 0);
            si.snr = i + 3 < f.length ? toInt(f[i + 3], 0) : 0;
            group.put(si.prn, si);
        }
        // Only the last sentence publishes, e.g. sentence 2 of 3 just adds to the pending group.
        if (num != total) {
            return false;
        }
        boolean bd = "BD".equals(talker) || "GB".equals(talker);
        // Keys are copied because the map is changed in the loop; only this constellation's
        // entries are removed, so the other constellation's satellites stay listed.
        for (Integer p : new ArrayList<Integer>(mSatellites.keySet())) {
            if ((p > 200) == bd) {
                mSatellites.remove(p);
            }
        }
        mSatellites.putAll(group);
        mPending.remove(talker);
        // True makes parse notify the listeners.
        return true;
    }
}
