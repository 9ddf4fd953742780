package com.alvario.easyview.remote;

import android.content.Context;

/**
 * The OneDrive account calls of the main screen: sign in, sign out (account switch) and the app
 * path that stands for the account's root.
 */
public class OneDriveApi {

    private final NetTransfer owner;
    private String rootPath = "";

    OneDriveApi(NetTransfer owner) {
        this.owner = owner;
    }

    public void connect() {
        OneDriveSupport.open(owner.getContext()).signIn();
    }

    public void signOut(Context context) {
        OneDriveSupport.open(context).signOut();
        owner.getSessionStore().closeAll();
    }

    public void setRootPath(String path) {
        rootPath = path == null ? "" : path;
    }

    /**
     * The app path of the account's root ("seq"), "" until set.
     */
    String getRootPath() {
        return rootPath;
    }
}
