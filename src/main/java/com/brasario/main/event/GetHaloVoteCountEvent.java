/*
 * Collects pairs of halo id and vote count in a SparseIntArray, with a success flag that is set
 * separately.
 */
package com.brasario.main.event;

import android.util.SparseIntArray;

public class GetHaloVoteCountEvent {
    boolean success;

    SparseIntArray voteCounts;

    public GetHaloVoteCountEvent(){
        this.voteCounts = new SparseIntArray();
    }

    /**
     * Putting an existing haloid replaces its count, so on duplicates the last value wins.
     */
    public void put(int haloid, int voteCount) {
        this.voteCounts.put(haloid, voteCount);
    }

    public int getSize() {
        return voteCounts.size();
    }


    /**
     * Index accessors run from 0 to getSize()-1; SparseIntArray keeps keys in ascending order, so
     * haloidAt(i) and voteCountAt(i) describe the same pair.
     */
    public int haloidAt(int index){
        return voteCounts.keyAt(index);
    }

    public int voteCountAt(int index){
        return voteCounts.valueAt(index);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
