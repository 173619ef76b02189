/*
 * Callbacks an implementing fragment receives for reload and refresh requests, keyboard show or
 * hide with height, and user image, follow and smile updates, plus a boolean scroll-to-top query.
 */
package com.selribex.common;

public interface FragmentInterface {
    public void onRequestReload();

    public void onRequestRefresh();

    public void onKeyboardShow(int height);

    public void onKeyboardHide();

    public void onUpdateUserImage(String userId, boolean isConsumer, boolean isProfilePic, String url);

    public void onFollowUpdate(String userId, int follow, int type);

    public void onSmileUpdate(String itemId, int smile, int type);

    public boolean doScrollTop();
}
