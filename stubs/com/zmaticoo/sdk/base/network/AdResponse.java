// Stand-in for the Maticoo ad SDK's AdResponse: the served ad's campaign state (when it was made,
// its lifetime in seconds, and its status: 1 live, 2 no longer alive).
package com.zmaticoo.sdk.base.network;

public class AdResponse {
    private final long createTime;
    private final int expire;
    private int status = 1;

    public AdResponse(long createTime, int expire) {
        this.createTime = createTime;
        this.expire = expire;
    }

    public long getCreateTime() { return createTime; }

    public int getExpire() { return expire; }

    public int getStatus() { return status; }

    public void setStatus(int value) { status = value; }

    public boolean isAlive(long nowMs) { return status != 2 && nowMs < createTime + expire * 1000L; }
}
