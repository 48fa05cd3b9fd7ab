/*
 * Drives PreloadInstance and judges each call only by the lines PlayManager logs under its TAG.
 * There is a start line carrying the vid, definition, task type and login, and one line for each
 * stopPlay. setUp re-inits the SDK singleton with a context and app1, then clears the log. Each
 * test therefore reads only its own lines, and a test that nulls the context does not affect the
 * next one.
 */
package com.tencent.ktsdk.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.httpproxy.apiinner.PlayManager;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.AccountInfo;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.PRELOAD_TASK_TPYE;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PreloadInstanceTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets a fresh
     * PreloadInstance.
     */
    private final PreloadInstance preload = new PreloadInstance();

    @Before
    public void setUp() {
        TvTencentSdk.getmInstance().init(RuntimeEnvironment.getApplication(), "app1");
        ShadowLog.clear();
    }

    private static VideoInfo video(String vid, String def) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.vid = vid;
        videoInfo.vidDef = def;
        return videoInfo;
    }

    /**
     * Fills openId and accessToken only for "qq", and vuserid and vuSession for every other
     * ktLogin, so account("wx", ...) sets the vu fields.
     */
    private static AccountInfo account(String ktLogin, String user, String secret) {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.ktLogin = ktLogin;
        if ("qq".equals(ktLogin)) {
            accountInfo.openId = user;
            accountInfo.accessToken = secret;
        } else {
            accountInfo.vuserid = user;
            accountInfo.vuSession = secret;
        }
        return accountInfo;
    }

    /** The play manager stand-in's log line for the preload it started with that id. */
    private static String started(int preloadId) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PlayManager.TAG)) {
            // The space after the id keeps id 1 from matching the line for id 12. With no start
            // line, an empty string comes back, and the callers' contains and endsWith asserts
            // fail.
            if (item.msg.startsWith("setNextVid running preloadId:" + preloadId + " ")) {
                return item.msg;
            }
        }
        return "";
    }

    private static boolean stopped(int preloadId) {
        // Counts only a stopPlay that found the task running; PlayManager logs "not running" for
        // an id it no longer holds, and that line does not match here.
        return ShadowLog.getLogsForTag(PlayManager.TAG).stream()
                .anyMatch(item -> item.msg.startsWith("stopPlay preloadId:" + preloadId + " stopped"));
    }

    private static long stopCalls() {
        // Counts every stopPlay call, including ones for ids already gone, so redundant stops show
        // up in the total.
        return ShadowLog.getLogsForTag(PlayManager.TAG).stream().filter(item -> item.msg.startsWith("stopPlay")).count();
    }

    private int add(String vid, String def, AccountInfo accountInfo) {
        return preload.addPreloadTask(video(vid, def), accountInfo, PRELOAD_TASK_TPYE.PRELOAD_TYPE_NEXTVID);
    }

    /** Adds a task with one login, checks it a few milliseconds later with another. */
    private boolean droppedOnCheck(AccountInfo added, AccountInfo checked) throws InterruptedException {
        int id = add("v1", "hd", added);
        Thread.sleep(5);
        preload.checkPreloadTaskValid(video("v1", "hd"), checked);
        // True only if the check itself stopped the task added just before, read from the stop
        // line for that id.
        return stopped(id);
    }

    @Test
    public void addPreloadTaskRunsThePreloadWithItsTaskType() {
        int id = add("v1", "shd", null);
        int prepareId = preload.addPreloadTask(video("v2", "hd"), null, PRELOAD_TASK_TPYE.PRELOAD_TYPE_NEXTVID_PREPARE);

        assertTrue(id > 0);
        // NEXTVID must reach setNextVid as 4 and the prepare type as 5. The surrounding spaces
        // keep a fragment such as def:shd from matching a longer value.
        assertTrue(started(id).contains(" vid:v1 def:shd taskType:4 "));
        assertTrue(started(prepareId).contains(" vid:v2 def:hd taskType:5 "));
    }

    @Test
    public void checkPreloadTaskValidDropsTheTaskOnlyWhenTheLoginChanged() throws InterruptedException {
        // The same qq openId and token keeps the task. The same openId with the new token t2
        // counts as a login change.
        assertFalse(droppedOnCheck(account("qq", "o1", "t1"), account("qq", "o1", "t1")));
        assertTrue(droppedOnCheck(account("qq", "o1", "t1"), account("qq", "o1", "t2")));
    }

    @Test
    public void deletePreloadTaskStopsOnlyThatTask() {
        int first = add("v1", "hd", null);
        int second = add("v2", "hd", null);

        preload.deletePreloadTask(first);
        // The second delete of the same id must not call stopPlay again, which stopCalls being 1
        // confirms.
        preload.deletePreloadTask(first);

        assertTrue(stopped(first));
        assertFalse(stopped(second));
        assertEquals(1, stopCalls());
    }

    @Test
    public void clearPreloadTaskStopsEveryTask() {
        int first = add("v1", "hd", null);
        int second = add("v2", "hd", null);

        preload.clearPreloadTask();
        // With nothing left, the second clear makes no stopPlay call, so the count stays at 2.
        preload.clearPreloadTask();

        assertTrue(stopped(first) && stopped(second));
        assertEquals(2, stopCalls());
    }

    @Test
    public void addingTheSameVidAndDefinitionReplacesTheOldTask() {
        int upper = add("V1", "SHD", null);
        int otherDef = add("v1", "hd", null);
        int noDef = add("v2", null, null);
        int emptyDef = add("v2", "", null);
        // Adding v1/shd must stop upper, so vid and definition are matched ignoring case; otherDef
        // (hd) must keep running.
        add("v1", "shd", null);
        add("v2", "hd", null);

        // noDef must be stopped by one of the later v2 adds, while emptyDef must survive the later
        // v2/hd add.
        assertTrue(stopped(upper));
        assertTrue(stopped(noDef));
        assertFalse(stopped(otherDef));
        assertFalse(stopped(emptyDef));
    }

    @Test
    public void addPreloadTaskSetsTheCallersLoginOnThePlayManager() {
        int qq = add("v1", "hd", account("qq", "o1", "t1"));
        int vu = add("v2", "hd", account("vu", "u1", "s1"));
        int incomplete = add("v3", "hd", account("qq", "o1", null));
        int none = add("v4", "hd", null);

        // The start-line ending after the login was cleared: no cookie, an empty openId and a
        // token counted as empty, yet app1 and type qzone are still set.
        String cleared = " cookie: openId: accessToken empty:true appid:app1 type:qzone";
        // A full qq login reaches setOpenApi as openId o1 with a token, and the cookie stays
        // empty.
        assertTrue(started(qq).endsWith(" cookie: openId:o1 accessToken empty:false appid:app1 type:qzone"));
        // A vu login becomes the cookie vuserid=u1;vusession=s1;main_login=vu, and the open api
        // values are cleared.
        assertTrue(started(vu).endsWith(" cookie:vuserid=u1;vusession=s1;main_login=vu openId: accessToken empty:true appid:app1 type:qzone"));
        // A qq login without an access token is treated like no login at all.
        assertTrue(started(incomplete).endsWith(cleared));
        assertTrue(started(none).endsWith(cleared));
    }

    @Test
    public void accountChangesThatDropATask() throws InterruptedException {
        // Null and an empty AccountInfo both mean no login, so moving from one to the other keeps
        // the task.
        assertFalse(droppedOnCheck(null, new AccountInfo()));
        assertTrue(droppedOnCheck(null, account("vu", "u1", "s1")));
        assertTrue(droppedOnCheck(account("vu", "u1", "s1"), null));
        // The same values under a different ktLogin count as a change.
        assertTrue(droppedOnCheck(account("vu", "u1", "s1"), account("qq", "u1", "s1")));
        assertFalse(droppedOnCheck(account("vu", "u1", "s1"), account("vu", "u1", "s1")));
        assertTrue(droppedOnCheck(account("vu", "u1", "s1"), account("vu", "u1", "s2")));
        // A ktLogin other than qq or vu drops the task even when nothing changed.
        assertTrue(droppedOnCheck(account("wx", "u1", "s1"), account("wx", "u1", "s1")));
    }

    @Test
    public void emptyVidOrUnstartedPreloadIsNotTracked() {
        // An empty vid gives 0 and never reaches PlayManager.
        assertEquals(0, add("", "hd", null));
        assertTrue(ShadowLog.getLogsForTag(PlayManager.TAG).isEmpty());

        // With a null context, setNextVid in PlayManager starts nothing and returns -1.
        TvTencentSdk.getmInstance().init(null, "app1");
        int id = add("v1", "hd", null);
        preload.deletePreloadTask(id);
        preload.clearPreloadTask();

        assertTrue(id <= 0);
        // No stopPlay call at all shows that a preload that never started is not kept as a task,
        // even though delete and clear were both called for it.
        assertEquals(0, stopCalls());
    }
}
