package com.WelvoMex;

/** A live stream's status, from the status line of its server's 7.html page. */
public class StreamInfo {
    /**
     * One shared instance, so callers can test for "no data" with ==.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    /** Stands for "no data"; compared by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title of the song playing now, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page: one line "current,status,peak,max,unique,bitrate,song title" inside
     * the HTML. Returns null when the page holds no such line.
     */
    static StreamInfo parse(String page) {
        // Tags are stripped first. The limit of 7 keeps commas inside the song title. For example,
        // "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // All six numbers are required. The title is optional.
        if (f.length < 6) return null;
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(f[0].trim());
            // The second field is the server's status, which is stored as online.
            info.online = Integer.parseInt(f[1].trim());
            info.peakListeners = Integer.parseInt(f[2].trim());
            info.maxListeners = Integer.parseInt(f[3].trim());
            info.uniqueListeners = Integer.parseInt(f[4].trim());
            info.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = f.length > 6 ? f[6].trim() : "";
        return info;
    }
}
