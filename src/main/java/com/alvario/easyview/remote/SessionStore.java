package com.alvario.easyview.remote;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The open connections, one per device key. releaseSession closes them unless keepSession is
 * set (a cloud account that stays signed in); clearSession closes them and signs the cloud
 * accounts out. Connections are used and closed on NetTransfer's worker thread only.
 */
public class SessionStore {

    public boolean keepSession = false;

    private final NetTransfer owner;
    private final Map<String, RemoteClient> clients = new HashMap<>();

    SessionStore(NetTransfer owner) {
        this.owner = owner;
    }

    synchronized RemoteClient get(String seq) {
        return clients.get(seq);
    }

    synchronized void put(String seq, RemoteClient client) {
        clients.put(seq, client);
    }

    void release() {
        if (!keepSession) closeAll();
    }

    void closeAll() {
        owner.runOnWorker(() -> {
            Map<String, RemoteClient> open;
            synchronized (this) {
                open = new HashMap<>(clients);
                clients.clear();
            }
            for (RemoteClient c : open.values()) {
                c.close();
            }
        });
    }

    public void clearSession(Context context) {
        keepSession = false;
        GoogleDriveSupport.open(context).signOut();
        DropboxSupport.open(context).signOut();
        OneDriveSupport.open(context).signOut();
        closeAll();
    }
}
