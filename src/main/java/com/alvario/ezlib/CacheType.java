package com.alvario.ezlib;

/**
 * A remote device (FTP, SFTP, SMB, WebDAV, cloud drive). Its seq is the key that stands as the
 * first segment of every path on it ("seq/folder/file"). toString() gives the one-line record
 * the device list is saved as, and fromPath reads it back.
 */
public class CacheType {

    public enum ScanLevel {
        NONE,
        ICON,
        FILE,
        FTP,
        SFTP,
        SMB,
        SMB2,
        GDRIVE,
        DROPBOX,
        WEBDAV,
        ONEDRIVE
    }

    private static final int FIELDS = 11;
    private static long lastSeq = 0;

    private String seq = "";
    private ScanLevel type = ScanLevel.NONE;
    private String name = "";
    private String host = "";
    private int port = 0;
    private String userId = "";
    private String password = "";
    private String initPath = "";
    private int encoding = 0;
    private boolean passive = false;
    private boolean anonymous = false;

    /**
     * Reads a record made by toString(); null when the text is no device record.
     */
    public static CacheType fromPath(String text) {
        if (text == null || text.isEmpty()) return null;
        String[] f = text.split("\t", -1);
        if (f.length < FIELDS) return null;
        try {
            CacheType d = new CacheType();
            d.seq = unescape(f[0]);
            d.type = ScanLevel.valueOf(f[1]);
            d.name = unescape(f[2]);
            d.host = unescape(f[3]);
            d.port = Integer.parseInt(f[4]);
            d.userId = unescape(f[5]);
            d.password = unescape(f[6]);
            d.initPath = unescape(f[7]);
            d.encoding = Integer.parseInt(f[8]);
            d.passive = f[9].equals("1");
            d.anonymous = f[10].equals("1");
            if (d.seq.isEmpty()) return null;
            return d;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A new device key, unique on this install: "@" and a number in base 36.
     */
    public static synchronized String nextSeq() {
        long now = System.currentTimeMillis();
        lastSeq = now > lastSeq ? now : lastSeq + 1;
        return "@" + Long.toString(lastSeq, 36);
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq == null ? "" : seq;
    }

    public ScanLevel getType() {
        return type;
    }

    public void setType(ScanLevel type) {
        this.type = type == null ? ScanLevel.NONE : type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host == null ? "" : host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The port as typed; blank or not a number gives 0 (the protocol's default).
     */
    public void setPortText(String text) {
        try {
            port = Integer.parseInt(text.trim());
        } catch (Exception e) {
            port = 0;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public String getInitPath() {
        return initPath;
    }

    public void setInitPath(String initPath) {
        this.initPath = initPath == null ? "" : initPath;
    }

    /**
     * Position in the device form's encoding list.
     */
    public int getEncoding() {
        return encoding;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public boolean isPassive() {
        return passive;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void clear() {
        copyFrom(new CacheType(), true);
    }

    /**
     * Copies every field of the other device; its seq only with withSeq.
     */
    public void copyFrom(CacheType other, boolean withSeq) {
        if (other == null) return;
        if (withSeq) seq = other.seq;
        type = other.type;
        name = other.name;
        host = other.host;
        port = other.port;
        userId = other.userId;
        password = other.password;
        initPath = other.initPath;
        encoding = other.encoding;
        passive = other.passive;
        anonymous = other.anonymous;
    }

    /**
     * True when both reach the same place: same kind, host, port, user and start folder.
     */
    public boolean isSameDevice(CacheType other) {
        if (other == null) return false;
        return type == other.type
                && host.equalsIgnoreCase(other.host)
                && port == other.port
                && userId.equals(other.userId)
                && initPath.equals(other.initPath);
    }

    /**
     * True when both records are the same in every field.
     */
    public boolean matches(CacheType other) {
        return other != null && toString().equals(other.toString());
    }

    @Override
    public String toString() {
        return escape(seq) + "\t" + type.name() + "\t" + escape(name) + "\t" + escape(host) + "\t"
                + port + "\t" + escape(userId) + "\t" + escape(password) + "\t" + escape(initPath)
                + "\t" + encoding + "\t" + (passive ? "1" : "0") + "\t" + (anonymous ? "1" : "0");
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
