/*
 * Holds an int versionNum, a display version string, a description, a size, a download address and
 * three flags. Nothing here compares versions or acts on the flags; they are only stored and read.
 */
package com.share.book.model;

public class VersionInfo {
    /**
     * versionNum is an int, while version is text that is never parsed here. Only versionNum can
     * be compared by magnitude without a conversion.
     */
    private int versionNum;
    private String version;
    private String versionDesc;
    /**
     * size is text, not a byte count, so it cannot be used in arithmetic as is.
     */
    private String size;
    private String downloadUrl;
    /**
     * All three flags start false when never set.
     */
    private boolean force;
    private boolean updateForce;
    private boolean enabled;

    public int getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(int versionNum) {
        this.versionNum = versionNum;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public void setVersionDesc(String versionDesc) {
        this.versionDesc = versionDesc;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isUpdateForce() {
        return updateForce;
    }

    public void setUpdateForce(boolean updateForce) {
        this.updateForce = updateForce;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
