/*
 * Keeps a list of video preloads started through the shared play manager and decides when to stop
 * them. addPreloadTask drops any task for the same vid and definition, pushes the account's
 * credentials to the play manager, starts the preload with setNextVid and records the returned id
 * with the start time. Before playback a caller can pass the video and account to
 * checkPreloadTaskValid, which stops and drops the matching task if its video or account differs
 * or it is 20 minutes old or more. deletePreloadTask and clearPreloadTask stop tasks by id or all
 * at once. Every public method is synchronized on the instance, and the private helpers are only
 * called from inside them, so the list is only touched under that lock.
 */
package com.tencent.ktsdk.preload;

import android.text.TextUtils;

import com.tencent.httpproxy.apiinner.FactoryManager;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;

import java.util.ArrayList;

public class PreloadInstance implements PreloadInterface{
    private static final String TAG = "PreloadInstance";
    public static String PRELOAD_VER = "V2.0.0";

    /**
     * One started preload: the request it was made for, the id the play manager returned, and the
     * wall-clock millisecond time it was recorded, which isPreloadTimeout later measures against.
     */
    private class PreLoadTask {
        public VideoInfo mVideoInfo;
        public AccountInfo mAccountInfo;
        public long mPreloadTime;
        /**
         * Always greater than zero, since addPreloadTask only stores tasks whose setNextVid result
         * is positive; it is the key for stopPlay and deletePreloadTask.
         */
        public int mPreloadId;
    }
    /**
     * Only addPreloadTask adds entries, and it first removes any entry matching the same vid and
     * definition, so each vid/definition pair appears at most once.
     */
    private ArrayList<PreLoadTask> mPreLoadTaskList = new ArrayList<>();

    /**
     * Bounds check on a list index; the -1 that getPreLoadTaskIdxByVideoInfo returns for "not
     * found" fails it.
     */
    private boolean isValidPreloadTaskIdx(int idx){
        if(idx < 0 || idx >= mPreLoadTaskList.size()){
            return false;
        }
        return true;
    }
    // 根据videoInfo查找对应的预加载任务
    private int getPreLoadTaskIdxByVideoInfo(VideoInfo videoInfo) {
        // Without a vid there is nothing to match on, so the lookup reports not found rather than
        // matching a stored task.
        if(videoInfo == null || TextUtils.isEmpty(videoInfo.vid)){
            TVCommonLog.e(TAG, "### getPreLoadTaskByVideoInfo videoInfo wrong.");
            return -1;
        }

        for(int i = 0; i < mPreLoadTaskList.size(); i++){
            PreLoadTask tmpPreLoadTask = mPreLoadTaskList.get(i);
            if(tmpPreLoadTask == null || tmpPreLoadTask.mVideoInfo == null){
                continue;
            }
            // Vids compare ignoring case, and the definitions match if both are empty or null, or
            // if they are equal ignoring case: query vid "abc" with vidDef null matches a stored
            // "ABC" with vidDef "", and vidDef "HD" matches a stored "hd". Only the first match is
            // returned.
            if(videoInfo.vid.equalsIgnoreCase(tmpPreLoadTask.mVideoInfo.vid)){
                if((TextUtils.isEmpty(videoInfo.vidDef) && TextUtils.isEmpty(tmpPreLoadTask.mVideoInfo.vidDef)) ||
                        (!TextUtils.isEmpty(videoInfo.vidDef) && videoInfo.vidDef.equalsIgnoreCase(tmpPreLoadTask.mVideoInfo.vidDef))){
                    TVCommonLog.i(TAG, "### getPreLoadTaskByVideoInfo find preloadId:" + tmpPreLoadTask.mPreloadId);
                    return i;
                }
            }
        }
        return -1;
    }

    //添加预加载任务
    @Override
    synchronized public int addPreloadTask(VideoInfo videoInfo,
                                           AccountInfo accountInfo, PRELOAD_TASK_TPYE taskType) {

       // Returns 0 for a missing request or empty vid without touching the play manager; otherwise
       // it returns whatever setNextVid gave, which is also returned when it is not positive even
       // though no task is then recorded.
       if(videoInfo == null || TextUtils.isEmpty(videoInfo.vid)){
           TVCommonLog.e(TAG, "### addPreloadTask videoInfo wrong.");
           return 0;
       }

       // 打印预加载视频基本信息
       TVCommonLog.i(TAG, "### addPreloadTask vid:" + videoInfo.vid);
       TVCommonLog.i(TAG, "### addPreloadTask vidDef:" + videoInfo.vidDef);
       TVCommonLog.i(TAG, "### addPreloadTask isCharge:" + videoInfo.isCharge);
       TVCommonLog.i(TAG, "### addPreloadTask startPos:" + videoInfo.startPos);

       // 查找是否有重复的预加载任务，有则先删除
       int preloadIdx = getPreLoadTaskIdxByVideoInfo(videoInfo);
       // A repeated request for the same vid and definition stops the earlier preload and removes
       // it, so the new one replaces it instead of running alongside it.
       if(isValidPreloadTaskIdx(preloadIdx)){
           if(mPreLoadTaskList.get(preloadIdx) != null){
               TVCommonLog.e(TAG, "### addPreloadTask delete same task preloadId:" + mPreLoadTaskList.get(preloadIdx).mPreloadId);
               FactoryManager.getPlayManager().stopPlay(mPreLoadTaskList.get(preloadIdx).mPreloadId);
           }
           mPreLoadTaskList.remove(preloadIdx);
       }

        //账号信息
        if (accountInfo != null) {
            // 打印账号基本信息
            TVCommonLog.i(TAG, "### addPreloadTask ktLogin:" + accountInfo.ktLogin);
            TVCommonLog.i(TAG, "### addPreloadTask openId:" + accountInfo.openId);
            TVCommonLog.i(TAG, "### addPreloadTask accessToken empty:" + TextUtils.isEmpty(accountInfo.accessToken));
            TVCommonLog.i(TAG, "### addPreloadTask vuserid:" + accountInfo.vuserid);
            TVCommonLog.i(TAG, "### addPreloadTask vuSession empty:" + TextUtils.isEmpty(accountInfo.vuSession));

            // Credentials go to the shared play manager before setNextVid. Every branch sets both
            // the cookie and the open-API values, clearing whichever is unused, so values left by
            // a previous task's account are overwritten. A "qq" login needs both openId and
            // accessToken and a "vu" login needs both vuserid and vuSession; anything else,
            // including a null account, clears both.
            if (TextUtils.equals("qq", accountInfo.ktLogin) && !TextUtils.isEmpty(accountInfo.openId) && !TextUtils.isEmpty(accountInfo.accessToken)) {
                FactoryManager.getPlayManager().setCookie("");
                FactoryManager.getPlayManager().setOpenApi(accountInfo.openId, accountInfo.accessToken, TvTencentSdk.getmInstance().getAppid(), "qzone");
            } else if (TextUtils.equals("vu", accountInfo.ktLogin) && !TextUtils.isEmpty(accountInfo.vuserid) && !TextUtils.isEmpty(accountInfo.vuSession)) {
                // Built as "vuserid=<id>;vusession=<session>;main_login=vu", for example vuserid
                // "123" and session "s" give "vuserid=123;vusession=s;main_login=vu".
                String cookie = "vuserid=" + accountInfo.vuserid+";vusession="+accountInfo.vuSession+";main_login=vu";
                TVCommonLog.i(TAG, "startPlayer cookie set, vuserid:" + accountInfo.vuserid);
                FactoryManager.getPlayManager().setCookie(cookie);
                FactoryManager.getPlayManager().setOpenApi("", "", TvTencentSdk.getmInstance().getAppid(), "qzone");
            } else {
                FactoryManager.getPlayManager().setCookie("");
                FactoryManager.getPlayManager().setOpenApi("", "", TvTencentSdk.getmInstance().getAppid(), "qzone");
            }
        } else {
            FactoryManager.getPlayManager().setCookie("");
            FactoryManager.getPlayManager().setOpenApi("", "", TvTencentSdk.getmInstance().getAppid(), "qzone");
        }

        // 设置预加载
        int tmpTaskType = 4;
        if(taskType == PRELOAD_TASK_TPYE.PRELOAD_TYPE_NEXTVID_PREPARE){
            tmpTaskType = 5;  //准备类型的预加载
        }

        int preloadId = FactoryManager.getPlayManager()
                .setNextVid(TvTencentSdk.getmInstance().getContext(),
                    videoInfo.vid, videoInfo.vidDef, videoInfo.isCharge,
                    true, videoInfo.startPos, videoInfo.endPos, tmpTaskType);
        TVCommonLog.i(TAG, "### addPreloadTask preloadId:" + preloadId);

        // The request and account objects are stored as given, and checkPreloadTaskValid later
        // compares a new request against them.
        if(preloadId > 0){
            PreLoadTask preLoadTask = new PreLoadTask();
            preLoadTask.mVideoInfo = videoInfo;
            preLoadTask.mAccountInfo = accountInfo;
            preLoadTask.mPreloadTime = System.currentTimeMillis();
            preLoadTask.mPreloadId = preloadId;
            mPreLoadTaskList.add(preLoadTask);
        }
        return preloadId;
    }

    // 核查是否需要删除预加载任务
    synchronized public void checkPreloadTaskValid(VideoInfo videoInfo,
                                                   AccountInfo accountInfo) {
        // An unknown or invalid video is a no-op, so calling this for a video that was never
        // preloaded is harmless.
        int preloadIdx = getPreLoadTaskIdxByVideoInfo(videoInfo);
        if(!isValidPreloadTaskIdx(preloadIdx)){
            TVCommonLog.i(TAG, "### checkPreloadTaskValid videoInfo not exist.");
            return;
        }

        PreLoadTask preLoadTask = mPreLoadTaskList.get(preloadIdx);
        if(preLoadTask == null){
            TVCommonLog.e(TAG, "### checkPreloadTaskValid preLoadTask null.");
            return;
        }

        // The checks run in order video, account, time; the first that fails marks the task
        // invalid, and only then is it stopped and removed by its preload id.
        boolean isPreloadValid = true;
        if(isVideoInfoChange(videoInfo, preLoadTask.mVideoInfo)){
            isPreloadValid = false;
        }
        else if(isUserInfoChange(accountInfo, preLoadTask.mAccountInfo)){
            isPreloadValid = false;
        }
        else if(isPreloadTimeout(preLoadTask.mPreloadTime)){
            isPreloadValid = false;
        }

        if(!isPreloadValid){
            deletePreloadTask(preLoadTask.mPreloadId);
        }
    }

    /**
     * Stops and removes each entry with this id; an id not in the list only produces the log line.
     */
    synchronized public void deletePreloadTask(int preloadId){
        TVCommonLog.i(TAG, "### deletePreloadTask preloadId:" + preloadId);
        for(int i = 0; i < mPreLoadTaskList.size(); i++){
            if(mPreLoadTaskList.get(i) != null && mPreLoadTaskList.get(i).mPreloadId == preloadId){
                if(mPreLoadTaskList.get(i).mVideoInfo != null){
                    TVCommonLog.i(TAG, "### stopPlay vid:" + mPreLoadTaskList.get(i).mVideoInfo.vid);
                }
                FactoryManager.getPlayManager().stopPlay(mPreLoadTaskList.get(i).mPreloadId);
                mPreLoadTaskList.remove(i);
            }
        }
    }

    // 清空所有预加载任务
    @Override
    synchronized public void clearPreloadTask() {
        TVCommonLog.i(TAG, "### clearPreloadTask");
        // Entries are stopped while the list is unchanged and removed in one clear afterwards, so
        // indices stay stable throughout the loop.
        for(int i = 0; i < mPreLoadTaskList.size(); i++){
            if(mPreLoadTaskList.get(i) != null){
                TVCommonLog.i(TAG, "### stopPlay preloadId:" + mPreLoadTaskList.get(i).mPreloadId);
                if(mPreLoadTaskList.get(i).mVideoInfo != null) {
                    TVCommonLog.i(TAG, "### stopPlay vid:" + mPreLoadTaskList.get(i).mVideoInfo.vid);
                }
                FactoryManager.getPlayManager().stopPlay(mPreLoadTaskList.get(i).mPreloadId);
            }
        }
        mPreLoadTaskList.clear();
    }

    /**
     * Returns true ("changed") when either side is null or the play vid is empty. Otherwise it
     * uses the same rule as getPreLoadTaskIdxByVideoInfo: vids equal ignoring case, and
     * definitions either both empty or equal ignoring case.
     */
    private boolean isVideoInfoChange(VideoInfo playVideoInfo, VideoInfo preloadVideoInfo){
        if(playVideoInfo == null || preloadVideoInfo == null) {
            TVCommonLog.e(TAG, "### isVideoInfoChange playVideoInfo or preloadVideoInfo null.");
            return true;
        }

        String playVid = playVideoInfo.vid;
        String playDef = playVideoInfo.vidDef;
        //加载PLAY与预加载视频参数
        String preloadVid = preloadVideoInfo.vid;
        String preloadDef = preloadVideoInfo.vidDef;
        TVCommonLog.i(TAG, "### isVideoInfoChange playVid:" + playVid);
        TVCommonLog.i(TAG, "### isVideoInfoChange preloadVid:" + preloadVid);
        TVCommonLog.i(TAG, "### isVideoInfoChange playDef:" + playDef);
        TVCommonLog.i(TAG, "### isVideoInfoChange preloadDef:" + preloadDef);
        if(!TextUtils.isEmpty(playVid) && playVid.equalsIgnoreCase(preloadVid) &&
                ((!TextUtils.isEmpty(playDef) && playDef.equalsIgnoreCase(preloadDef)) ||  (TextUtils.isEmpty(playDef) && TextUtils.isEmpty(preloadDef)) )){
            TVCommonLog.i(TAG, "### isVideoInfoChange not change.");
            return false;
        }
        else{
            TVCommonLog.i(TAG, "### isVideoInfoChange change.");
            return true;
        }
    }

    /**
     * A missing account and a null ktLogin are treated alike: both null means no change, only one
     * null means change, and different ktLogin values, ignoring case, mean change.
     */
    private boolean isUserInfoChange(AccountInfo playUserInfo, AccountInfo preloadUserInfo){
        String ktLoginPlay = null;
        String vuseridPlay = null;
        String vuSessionPlay = null;
        String openIdPlay = null;
        String accessTokenPlay = null;
        String ktLoginPreload = null;
        String vuseridPreload = null;
        String vuSessionPreload = null;
        String openIdPreload = null;
        String accessTokenPreload = null;

        if(playUserInfo != null) {
            ktLoginPlay = playUserInfo.ktLogin;
            vuseridPlay = playUserInfo.vuserid;
            vuSessionPlay = playUserInfo.vuSession;
            openIdPlay = playUserInfo.openId;
            accessTokenPlay = playUserInfo.accessToken;
        }
        TVCommonLog.i(TAG, "### isUserInfoChange ktLoginPlay:" + ktLoginPlay);
        TVCommonLog.i(TAG, "### isUserInfoChange vuseridPlay:" + vuseridPlay);
        TVCommonLog.i(TAG, "### isUserInfoChange vuSessionPlay empty:" + TextUtils.isEmpty(vuSessionPlay));
        TVCommonLog.i(TAG, "### isUserInfoChange openIdPlay:" + openIdPlay);
        TVCommonLog.i(TAG, "### isUserInfoChange accessTokenPlay empty:" + TextUtils.isEmpty(accessTokenPlay));

        if(preloadUserInfo != null) {
            ktLoginPreload = preloadUserInfo.ktLogin;
            vuseridPreload = preloadUserInfo.vuserid;
            vuSessionPreload = preloadUserInfo.vuSession;
            openIdPreload = preloadUserInfo.openId;
            accessTokenPreload = preloadUserInfo.accessToken;
        }
        TVCommonLog.i(TAG, "### isUserInfoChange ktLoginPreload:" + ktLoginPreload);
        TVCommonLog.i(TAG, "### isUserInfoChange vuseridPreload:" + vuseridPreload);
        TVCommonLog.i(TAG, "### isUserInfoChange vuSessionPreload empty:" + TextUtils.isEmpty(vuSessionPreload));
        TVCommonLog.i(TAG, "### isUserInfoChange openIdPreload:" + openIdPreload);
        TVCommonLog.i(TAG, "### isUserInfoChange accessTokenPreload empty:" + TextUtils.isEmpty(accessTokenPreload));

        if(ktLoginPlay == null && ktLoginPreload == null){
            return false;
        }
        else if(ktLoginPlay == null && ktLoginPreload != null){
            TVCommonLog.i(TAG, "### isUserInfoChange change1.");
            return true;
        }
        else if(ktLoginPlay != null && ktLoginPreload == null){
            TVCommonLog.i(TAG, "### isUserInfoChange change2.");
            return true;
        }
        else if(!ktLoginPlay.equalsIgnoreCase(ktLoginPreload)){
            TVCommonLog.i(TAG, "### isUserInfoChange change3.");
            return true;
        }
        else {
            //判断qq的openid和accessToken是否变化
            if (ktLoginPlay.equalsIgnoreCase("qq")) {
                if ((!TextUtils.isEmpty(openIdPlay) && openIdPlay.equalsIgnoreCase(openIdPreload)) &&
                        (!TextUtils.isEmpty(accessTokenPlay) && accessTokenPlay.equalsIgnoreCase(accessTokenPreload))) {
                    TVCommonLog.i(TAG, "### isUserInfoChange openid and accessToken not change.");
                    return false;
                } else if (TextUtils.isEmpty(openIdPlay) && TextUtils.isEmpty(openIdPreload) &&
                        TextUtils.isEmpty(accessTokenPlay) && TextUtils.isEmpty(accessTokenPreload)) {
                    TVCommonLog.i(TAG, "### isUserInfoChange openid and accessToken not change.");
                    return false;
                }
            }
            //判断vu的vuserid和vuSession是否变化
            else if (ktLoginPlay.equalsIgnoreCase("vu")) {
                if ((!TextUtils.isEmpty(vuseridPlay) && vuseridPlay.equalsIgnoreCase(vuseridPreload)) &&
                        (!TextUtils.isEmpty(vuSessionPlay) && vuSessionPlay.equalsIgnoreCase(vuSessionPreload))) {
                    TVCommonLog.i(TAG, "### isUserInfoChange vuserid and vuSession not change.");
                    return false;
                } else if (TextUtils.isEmpty(vuseridPlay) && TextUtils.isEmpty(vuseridPreload) &&
                        TextUtils.isEmpty(vuSessionPlay) && TextUtils.isEmpty(vuSessionPreload)) {
                    TVCommonLog.i(TAG, "### isUserInfoChange vuserid and vuSession not change.");
                    return false;
                }
            }
            // Reached for a "qq" or "vu" login whose credentials did not pass, and also for any
            // other matching ktLogin value, which is therefore always reported as changed.
            TVCommonLog.i(TAG, "### isUserInfoChange change.");
            return true;
        }
    }

    /**
     * Times are wall-clock milliseconds from System.currentTimeMillis.
     */
    private boolean isPreloadTimeout(long preloadTime){
        long playTime = System.currentTimeMillis();
        TVCommonLog.i(TAG, "### isPreloadTimeout playTime:" + playTime);
        TVCommonLog.i(TAG, "### isPreloadTimeout preloadTime:" + preloadTime);

        // preload 20分钟超时
        if(preloadTime <= 0 || (playTime - preloadTime) <= 0 || (playTime - preloadTime)/1000 >= 60 * 20 ){
            TVCommonLog.i(TAG, "### isPreloadTimeout timeout.");
            return true;
        }
        else{
            TVCommonLog.i(TAG, "### isPreloadTimeout not timeout");
            return false;
        }
    }
}
