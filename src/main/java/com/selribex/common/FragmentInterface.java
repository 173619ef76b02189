package com.selribex.common;

/**
 * Callbacks a host sends to its fragments for reloads, keyboard changes and updates to user,
 * follow and smile counts.
 */
public interface FragmentInterface {
    public void onRequestReload();

    public void onRequestRefresh();

    public void onKeyboardShow(int height);

    public void onKeyboardHide();

    public void onUpdateUserImage(String type, boolean alwaysLoading, boolean disableCache, String url);

    public void onFollowUpdate(String userId, int follow, int follower);

    public void onSmileUpdate(String itemId, int total, int smile);

    /**
     * Returns whether the fragment scrolled to the top.
     */
    public boolean doScrollTop();
}
