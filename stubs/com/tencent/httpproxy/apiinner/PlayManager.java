// Stand-in for the video download proxy's play manager, an outside library that no registry
// serves and whose servers can't be had here. It downloads nothing: it keeps the login it is
// told, holds each preload it starts as running until stopPlay, and logs every call under TAG.
package com.tencent.httpproxy.apiinner;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PlayManager {
    public static final String TAG = "PlayManagerStub";

    private String mCookie = "";
    private String mOpenApi = "";
    private int mLastPreloadId = 0;
    private final Map<Integer, String> mRunning = new HashMap<>();

    public synchronized void setCookie(String cookie) {
        mCookie = cookie;
        Log.i(TAG, "setCookie cookie:" + cookie);
    }

    public synchronized void setOpenApi(String openId, String accessToken, String appid, String type) {
        mOpenApi = "openId:" + openId + " accessToken empty:" + (accessToken == null || accessToken.isEmpty())
                + " appid:" + appid + " type:" + type;
        Log.i(TAG, "setOpenApi " + mOpenApi);
    }

    public synchronized int setNextVid(Context context, String vid, String def, boolean isCharge,
                                       boolean isPreload, long startPos, long endPos, int taskType) {
        if (context == null) {
            Log.e(TAG, "setNextVid no context, vid:" + vid + " not started");
            return -1;
        }
        int preloadId = ++mLastPreloadId;
        String preload = "vid:" + vid + " def:" + def + " taskType:" + taskType + " isCharge:" + isCharge
                + " startPos:" + startPos + " endPos:" + endPos + " cookie:" + mCookie + " " + mOpenApi;
        mRunning.put(preloadId, preload);
        Log.i(TAG, "setNextVid running preloadId:" + preloadId + " " + preload);
        return preloadId;
    }

    public synchronized void stopPlay(int preloadId) {
        String preload = mRunning.remove(preloadId);
        Log.i(TAG, "stopPlay preloadId:" + preloadId + (preload == null ? " not running" : " stopped " + preload));
    }
}
