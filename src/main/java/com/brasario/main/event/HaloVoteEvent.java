/*
 * Carries a success flag together with a vote count, a cId, the vote direction and a halo id.
 */
package com.brasario.main.event;

public class HaloVoteEvent {
    public boolean isSuccess;
    public int voteCount;
    public int cId;
    public boolean voteUp;
    public int haloId;

    public HaloVoteEvent(boolean isSuccess, int voteCount, int cId, boolean voteUp, int haloId) {
        this.isSuccess = isSuccess;
        this.voteCount = voteCount;
        this.cId = cId;
        this.voteUp = voteUp;
        this.haloId = haloId;
    }

    /**
     * Sets only isSuccess, which leaves voteCount, cId and haloId at 0 and voteUp false.
     */
    public HaloVoteEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
