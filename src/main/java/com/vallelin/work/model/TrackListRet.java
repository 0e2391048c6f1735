/*
 * Wraps an int result code, an int total and a list of UserTrack. Reading the list creates an
 * empty ArrayList when none is set, so the getter never returns null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class TrackListRet {
    private int ret;
    private List<UserTrack> trackList;
    private int total;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public List<UserTrack> getTrackList() {
        if (trackList == null)
            trackList = new ArrayList<>();

        return trackList;
    }

    public void setTrackList(List<UserTrack> trackList) {
        this.trackList = trackList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
