/*
 * Runs one scenario through PreloadInstance under Robolectric. A heading is printed before each
 * step, and the PlayManager log lines are sent to stdout, so they show what each step did.
 */
package com.tencent.ktsdk.preload;

import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.AccountInfo;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.PRELOAD_TASK_TPYE;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A calling app's use of the four jobs, its log on stdout: mvn test -Dtest=PreloadExample */
@RunWith(RobolectricTestRunner.class)
public class PreloadExample {
    @Test
    public void run() throws InterruptedException {
        // Without this, Robolectric keeps Log output in memory only, and none of the SDK or
        // PlayManager lines would print.
        ShadowLog.stream = System.out;
        // The preload reads the Context and app id from this singleton, so init must come first;
        // with a null context the test shows no preload starting.
        TvTencentSdk.getmInstance().init(RuntimeEnvironment.getApplication(), "example-appid");
        PreloadInstance preload = new PreloadInstance();

        VideoInfo episode2 = new VideoInfo();
        episode2.vid = "episode2";
        episode2.vidDef = "shd";
        VideoInfo trailer = new VideoInfo();
        trailer.vid = "trailer";
        trailer.vidDef = "hd";
        AccountInfo qq = new AccountInfo();
        qq.ktLogin = "qq";
        qq.openId = "example-openid";
        qq.accessToken = "example-token";
        AccountInfo vu = new AccountInfo();
        vu.ktLogin = "vu";
        vu.vuserid = "example-vuserid";
        vu.vuSession = "example-vusession";

        System.out.println("== 1. addPreloadTask: episode2 with the qq login, trailer with the vu login");
        preload.addPreloadTask(episode2, qq, PRELOAD_TASK_TPYE.PRELOAD_TYPE_NEXTVID);
        preload.addPreloadTask(trailer, vu, PRELOAD_TASK_TPYE.PRELOAD_TYPE_NEXTVID_PREPARE);
        // Leaves a few milliseconds between adding and checking, as droppedOnCheck in the tests
        // also does.
        Thread.sleep(5);
        System.out.println("== 2. checkPreloadTaskValid: episode2 with the same login (kept), trailer with no login (dropped)");
        preload.checkPreloadTaskValid(episode2, qq);
        // A null account against the vu login that trailer was added with counts as a login
        // change, so that task is stopped.
        preload.checkPreloadTaskValid(trailer, null);
        System.out.println("== 3. deletePreloadTask: a new trailer preload, deleted by its id");
        // A null account clears the login on PlayManager before this preload starts. The returned
        // id is the handle that deletePreloadTask takes.
        int trailerId = preload.addPreloadTask(trailer, null, PRELOAD_TASK_TPYE.PRELOAD_TYPE_NEXTVID);
        preload.deletePreloadTask(trailerId);
        System.out.println("== 4. clearPreloadTask: stops episode2, the one left");
        // episode2 is the only task left: the first trailer task was dropped in step 2, and the
        // second was deleted in step 3.
        preload.clearPreloadTask();
    }
}
