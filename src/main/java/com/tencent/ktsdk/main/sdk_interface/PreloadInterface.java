/*
 * Declares the preload contract. A caller describes the video in VideoInfo and the login in
 * AccountInfo, then adds a task of one of two types and gets an int back. It can also clear every
 * task. Which AccountInfo fields count depends on ktLogin.
 */
package com.tencent.ktsdk.main.sdk_interface;

public interface PreloadInterface {
    class VideoInfo {
        public String vid;
        public String vidDef;
        public boolean isCharge;
        public long startPos;
        public long endPos;
    }

    class AccountInfo {
        public String ktLogin;      // "qq" or "vu"
        public String openId;       // qq
        public String accessToken;  // qq
        public String vuserid;      // vu
        public String vuSession;    // vu
    }

    enum PRELOAD_TASK_TPYE {
        PRELOAD_TYPE_NEXTVID,           // preloads the next video (task type 4)
        PRELOAD_TYPE_NEXTVID_PREPARE    // prepares the next video (task type 5)
    }

    int addPreloadTask(VideoInfo videoInfo, AccountInfo accountInfo, PRELOAD_TASK_TPYE taskType);

    void clearPreloadTask();
}
