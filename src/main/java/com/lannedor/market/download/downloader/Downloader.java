/*
 * Abstract base for downloaders that keep a model and a listener. Subclasses build a DownloadInfo
 * in prepare() and begin the transfer in start(). The base cancel() does nothing.
 */
package com.lannedor.market.download.downloader;

import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.listener.DownloadListener;
import com.lannedor.market.model.BaseModel;

public abstract class Downloader {

    protected DownloadListener downloadListener;

    protected BaseModel model;

    public Downloader(BaseModel model, DownloadListener downloadListener) {

        this.downloadListener = downloadListener;
        this.model = model;
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    public BaseModel getModel() {
        return model;
    }

    public abstract DownloadInfo prepare();

    public abstract DownloadInfo start();

    public void cancel() {

    }
}
