/*
 * A progress bar that also carries an upload ID and a status code, both set by its owner.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.widget.ProgressBar;

/**
 * 进度条类.
 *
 */
public class ProgressBarWithStatus extends ProgressBar {

    public final static short READY = 0x01;
    public final static short PROGRESS = 0x02;
    public final static short DONE = 0x03;

    /**
     * Starts at 0, which matches none of READY, PROGRESS or DONE until setStatus is called.
     */
    private short _status;

    private String _uploadID;

    public String getUploadID() {
        return _uploadID;
    }

    public void setUploadID(String uploadID) {
        this._uploadID = uploadID;
    }

    public short getStatus() {
        return _status;
    }

    public void setStatus(short status) {
        this._status = status;
    }
}
