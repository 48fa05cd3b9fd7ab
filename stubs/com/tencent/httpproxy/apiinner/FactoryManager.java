// Stand-in for the video download proxy's factory, an outside library that no registry serves.
// It hands out the one play manager stand-in; see PlayManager.
package com.tencent.httpproxy.apiinner;

public class FactoryManager {
    private static final PlayManager sPlayManager = new PlayManager();

    public static PlayManager getPlayManager() {
        return sPlayManager;
    }
}
