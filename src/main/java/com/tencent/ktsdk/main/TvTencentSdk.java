/*
 * Keeps one process-wide Context and app id behind synchronized accessors, so a reader on any
 * thread sees the pair from the latest init. Both getters return null until init runs. A later
 * init overwrites both values; the tests do this with a null context.
 */
package com.tencent.ktsdk.main;

import android.content.Context;

/**
 * The SDK's one instance. The calling app hands it its Context and app id through init; the
 * preloads read them from here.
 */
public class TvTencentSdk {
    /**
     * Created eagerly when the class loads, so getmInstance never returns null and needs no lock.
     */
    private static final TvTencentSdk mInstance = new TvTencentSdk();
    private Context mContext;
    private String mAppid;

    public static TvTencentSdk getmInstance() {
        return mInstance;
    }

    /**
     * Both fields are set under the same lock as the getters, so no reader sees a new context
     * paired with an old app id.
     */
    public synchronized void init(Context context, String appid) {
        mContext = context;
        mAppid = appid;
    }

    public synchronized Context getContext() {
        return mContext;
    }

    public synchronized String getAppid() {
        return mAppid;
    }
}
