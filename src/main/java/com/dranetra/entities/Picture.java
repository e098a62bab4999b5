/*
 * Holds a picture tied to a scan code: a local id, a server id, the picture data as a string, and
 * an optional Bitmap that is set separately from the constructors.
 */
package com.dranetra.entities;

import android.graphics.Bitmap;

public class Picture {
    private static final String TAG = "Picture";

    /**
     * id and scanCode are fixed at construction, while the server id, the picture data and the
     * bitmap can change later.
     */
    private final int id;
    private final String scanCode;
    private int serverId;
    private String pic;
    private Bitmap bitmap;

    public Picture(String scanCode, int serverId, String pic) {
        // Uses -1 as the local id when none is given.
        this(-1, scanCode, serverId, pic);
    }

    public Picture(int id, String scanCode, int serverId, String pic) {
        this.id = id;
        this.scanCode = scanCode;
        this.serverId = serverId;
        this.pic = pic;
    }

    public int getId() {
        return id;
    }

    public String getScanCode() {
        return scanCode;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPic() {
        return pic;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        // The bitmap is left out of this text.
        return "Picture{" +
                "id='" + id + '\'' +
                "; scanCode='" + scanCode + '\'' +
                "; serverId=" + serverId +
                "; pic='" + pic + '\'' +
                '}';
    }
}
