/*
 * Runs package downloads through the shared Instance: at most CONCURRENT_DOWNLOAD_COUNT records
 * run at once and the rest wait in an insertion-ordered queue. Both maps are keyed by the record's
 * hash code, which DownloadInfo takes from its payload, so a PackageModel can be looked up
 * directly. Each download gets a listener chain whose ManagerDownloadListener takes finished,
 * canceled or failed records out of the maps, starts queued ones and forwards every event to the
 * general listeners. getDownloads merges records read from info files on disk with the live ones
 * in memory.
 */
package com.lannedor.market.download;

import com.lannedor.market.download.downloader.MultipartPackageDownloader;
import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.download.listener.DownloadListener;
import com.lannedor.market.download.listener.DownloadListenerWrapper;
import com.lannedor.market.download.listener.InstallDownloadListener;
import com.lannedor.market.download.listener.MainThreadDownloadListener;
import com.lannedor.market.download.listener.NotificationDownloadListener;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.Logger;
import com.lannedor.market.util.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DownloadManager {
    /**
     * Number of downloads allowed to run at once; further requests wait in downloadQueue.
     */
    public static final int CONCURRENT_DOWNLOAD_COUNT = 2;

    public static DownloadManager Instance = new DownloadManager();
    public static final int CONNECTION_COUNT = 1;

    /**
     * Running downloads, keyed by the autoboxed hash code of the record.
     */
    HashMap downloads = new HashMap();
    /**
     * Waiting downloads; LinkedHashMap keeps insertion order, so the first key is the oldest
     * request.
     */
    LinkedHashMap downloadQueue = new LinkedHashMap();
    /**
     * Listeners that ManagerDownloadListener tells about every download's events.
     */
    List generalDownloadListeners = new ArrayList();

    /**
     * Checks for the finished .apk file, not for the info file.
     */
    public boolean isDownloaded(PackageModel packageModel) {
        File file = new File(DownloadPathController.Instance.getDownloadFilename(packageModel));
        return file.exists() && file.isFile();
    }

    /**
     * Looks in both maps, so a queued package also counts as downloading.
     */
    public boolean isDownloading(PackageModel packageModel) {
        return downloads.containsKey(packageModel.hashCode()) ||
                downloadQueue.containsKey(packageModel.hashCode());
    }

    public DownloadInfo getDownloading(PackageModel packageModel) {
        if (downloads.containsKey(packageModel.hashCode())) {
            return (DownloadInfo)downloads.get(packageModel.hashCode());
        } else if (downloadQueue.containsKey(packageModel.hashCode())) {
            return (DownloadInfo)downloadQueue.get(packageModel.hashCode());
        } else {
            return null;
        }
    }

    public boolean isInDownloadQueue(PackageModel packageModel) {
        return downloadQueue.containsKey(packageModel.hashCode());
    }

    /**
     * Either reports completion at once when the .apk is already on disk, starts a new downloader
     * while fewer than two run, or prepares one and queues it. Returns null in the
     * already-downloaded case, because no record is created there.
     */
    public DownloadInfo downloadAndInstallAPK(PackageModel packageModel,
                                              com.lannedor.market.download.listener.DownloadListener downloadListener) {
        Logger.Instance.add("downloadAndInstallAPK ns=" + packageModel.namespace + " vc=" + packageModel.versionCode);

        DownloadInfo dlinfo = null;

        // Listeners are added in this order: the bookkeeping listener inside
        // MainThreadDownloadListener, the notification listener, the caller's listener if given,
        // and the install listener last.
        DownloadListenerWrapper listenerWrapper = new DownloadListenerWrapper();
        listenerWrapper.addWrappedListener(new MainThreadDownloadListener(
                new ManagerDownloadListener()));
        listenerWrapper.addWrappedListener(new NotificationDownloadListener(packageModel));
        if (downloadListener != null)
            listenerWrapper.addWrappedListener(downloadListener);
        listenerWrapper.addWrappedListener(new InstallDownloadListener());

        if (isDownloaded(packageModel)) {
            Logger.Instance.add("downloadAndInstallAPK already downloaded :)");
            // No downloader exists here, so the completion event goes straight through the wrapper
            // with the existing file path.
            listenerWrapper.onDownloadCompleted(packageModel,
                    DownloadPathController.Instance.getDownloadFilename(packageModel));
        } else if (downloads.size() < CONCURRENT_DOWNLOAD_COUNT) {
            Logger.Instance.add("downloadAndInstallAPK trigger download");
            MultipartPackageDownloader multipartPackageDownloader =
                    new MultipartPackageDownloader(packageModel, listenerWrapper);
            dlinfo = multipartPackageDownloader.prepare();
            multipartPackageDownloader.start();
            // Stored under the record's own hash code, which equals packageModel.hashCode() when
            // its data holds that model.
            downloads.put(dlinfo.hashCode(), dlinfo);
        } else {
            Logger.Instance.add("downloadAndInstallAPK put in queue");
            MultipartPackageDownloader newDownloader =
                    new MultipartPackageDownloader(packageModel, listenerWrapper);
            // Prepared but not started; downloadNextInQueue starts it later through
            // dlinfo.downloader.
            dlinfo = newDownloader.prepare();
            downloadQueue.put(dlinfo.hashCode(), dlinfo);
        }

        return dlinfo;
    }

    /**
     * Moves the oldest queued record into the running map and starts it; on an empty queue it does
     * nothing and returns null.
     */
    final DownloadInfo downloadNextInQueue() {
        DownloadInfo dlinfo = null;
        if (downloadQueue.size() > 0) {
            // The key is an autoboxed Integer, unboxed here to remove the entry and store it again
            // under the same key.
            int firstHashCode = (int)downloadQueue.keySet().iterator().next();
            dlinfo = (DownloadInfo)downloadQueue.remove(firstHashCode);
            dlinfo.downloader.start();
            downloads.put(firstHashCode, dlinfo);
        }
        return dlinfo;
    }

    /**
     * Adds a listener to the wrapper of a running or queued download; returns true whenever the
     * package is found, even if its listener is not a wrapper and nothing was added.
     */
    public boolean registerDownloadListener(PackageModel packageModel,
                                            com.lannedor.market.download.listener.DownloadListener downloadListener) {
        if (downloads.containsKey(packageModel.hashCode())) {
            DownloadInfo downloading = (DownloadInfo)downloads.get(packageModel.hashCode());
            DownloadListener wrl = downloading.downloader.getDownloadListener();
            if (wrl instanceof DownloadListenerWrapper) {
                ((DownloadListenerWrapper)wrl).addWrappedListener(downloadListener);
            }
            return true;
        } else if (downloadQueue.containsKey(packageModel.hashCode())) {
            DownloadInfo downloading = (DownloadInfo)downloadQueue.get(packageModel.hashCode());
            DownloadListener wrl = downloading.downloader.getDownloadListener();
            if (wrl instanceof DownloadListenerWrapper) {
                ((DownloadListenerWrapper)wrl).addWrappedListener(downloadListener);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the listener from a running or queued download's wrapper and reports whether the
     * package was found.
     */
    public boolean unregisterDownloadListener(PackageModel packageModel,
                                              DownloadListener downloadListener) {
        if (downloads.containsKey(packageModel.hashCode())) {
            DownloadInfo downloading = (DownloadInfo)downloads.get(packageModel.hashCode());
            DownloadListener wrl = downloading.downloader.getDownloadListener();
            if (wrl instanceof DownloadListenerWrapper) {
                ((DownloadListenerWrapper)wrl).removeWrappedListener(downloadListener);
            }
            return true;
        } else if (downloadQueue.containsKey(packageModel.hashCode())) {
            DownloadInfo downloading = (DownloadInfo)downloadQueue.get(packageModel.hashCode());
            DownloadListener wrl = downloading.downloader.getDownloadListener();
            if (wrl instanceof DownloadListenerWrapper) {
                ((DownloadListenerWrapper)wrl).removeWrappedListener(downloadListener);
            }
            return true;
        }
        return false;
    }

    /**
     * Adds a general listener once; registering the same object again is ignored.
     */
    public void registerDownloadListener(com.lannedor.market.download.listener.DownloadListener downloadListener) {
        if (!generalDownloadListeners.contains(downloadListener)) {
            generalDownloadListeners.add(downloadListener);
        }
    }

    public void unregisterDownloadListener(DownloadListener downloadListener) {
        generalDownloadListeners.remove(downloadListener);
    }

    /**
     * Deletes every part file, the info file if present, and the file named in filename; the
     * record stays in the maps, which only removeDownload changes.
     */
    public void deleteDownload(DownloadInfo dlinfo) {
        try {
            for (int i = 0, f = dlinfo.downloadParts.size(); i < f; i++)
                new File(((DownloadInfo.PartInfo)dlinfo.downloadParts.get(i)).filename).delete();
            if (dlinfo.exists())
                new File(dlinfo.getFilePath()).delete();
            // A null filename throws here; the catch prints it after the part and info files are
            // already gone.
            File fstat = new File(dlinfo.filename);
            if (fstat.exists()) fstat.delete();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes by the model's hash code from whichever map holds it, checking the running map
     * first.
     */
    public void removeDownload(BaseModel model) {
        if (downloads.containsKey(model.hashCode())) {
            downloads.remove(model.hashCode());
        } else if (downloadQueue.containsKey(model.hashCode())) {
            downloadQueue.remove(model.hashCode());
        }
    }

    /**
     * Returns one record per hash code: records parsed from every .info file in each package
     * folder, then running and queued records, which replace disk copies under the same key.
     */
    public List getDownloads() {
        HashMap infos = new HashMap();
        try {
            File downloadsRoot = new File(DownloadPathController.Instance.downloadPath);
            // If the download folder cannot be listed, listFiles returns null, the loop throws and
            // the catch leaves only the in-memory records; an unreadable info file likewise ends
            // the scan at that point.
            for (File dir : downloadsRoot.listFiles()) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles(DownloadPathController.infoFilenameFilter);
                    if (files != null) {
                        for (File infoFile : files) {
                            String jsonText = new Path(infoFile).readToEnd();
                            DownloadInfo info = new DownloadInfo();
                            info.fromJSON(jsonText);
                            if (info != null)
                                infos.put(info.hashCode(), info);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (Object key : downloads.keySet()) {
            infos.put(key, downloads.get(key));
        }

        for (Object key : downloadQueue.keySet()) {
            infos.put(key, downloadQueue.get(key));
        }

        List downloadList = new ArrayList();
        downloadList.addAll(infos.values());
        return downloadList;
    }

    /**
     * Bookkeeping listener placed first in every download's chain; being static, it reaches the
     * manager through DownloadManager.Instance.
     */
    static class ManagerDownloadListener extends DownloadListener {
        @Override
        public void onDownloadStarted(BaseModel model, long start, long end, int threadCount) {
            for (Object o : DownloadManager.Instance.generalDownloadListeners) {
                DownloadListener listener = (DownloadListener)o;
                listener.onDownloadStarted(model, start, end, threadCount);
            }
        }

        @Override
        public void onDownloadProgress(BaseModel model, long downloaded, long total, int bytePartIndex, double partPercent) {
            for (Object o : DownloadManager.Instance.generalDownloadListeners) {
                DownloadListener listener = (DownloadListener)o;
                listener.onDownloadProgress(model, downloaded, total, bytePartIndex, partPercent);
            }
        }

        @Override
        public void onDownloadCompleted(BaseModel model, String filename) {
            // Removes the record first so the size check below counts the freed slot: with two
            // running, one completing leaves one, so the oldest queued download starts.
            DownloadManager.Instance.removeDownload(model);

            if (DownloadManager.Instance.downloads.size() < CONCURRENT_DOWNLOAD_COUNT)
                DownloadManager.Instance.downloadNextInQueue();

            for (Object o : DownloadManager.Instance.generalDownloadListeners) {
                DownloadListener listener = (DownloadListener)o;
                listener.onDownloadCompleted(model, filename);
            }
        }

        @Override
        public void onDownloadCanceled(BaseModel model) {
            DownloadManager.Instance.removeDownload(model);

            // Unlike completion, this starts the next queued download without checking the running
            // count.
            DownloadManager.Instance.downloadNextInQueue();

            for (Object o : DownloadManager.Instance.generalDownloadListeners) {
                DownloadListener listener = (DownloadListener)o;
                listener.onDownloadCanceled(model);
            }
        }

        /**
         * Only forwards the event; the maps are not changed here.
         */
        @Override
        public void onDownloadCanceledCompletely(BaseModel model) {
            for (Object o : DownloadManager.Instance.generalDownloadListeners) {
                DownloadListener listener = (DownloadListener)o;
                listener.onDownloadCanceledCompletely(model);
            }
        }

        @Override
        public void onDownloadFailed(BaseModel model, DownloadException e) {
            // Frees the slot and starts the next queued download, as on cancellation, before the
            // general listeners hear of the failure.
            DownloadManager.Instance.removeDownload(model);

            DownloadManager.Instance.downloadNextInQueue();

            for (Object o : DownloadManager.Instance.generalDownloadListeners) {
                DownloadListener listener = (DownloadListener)o;
                listener.onDownloadFailed(model, e);
            }
        }

        @Override
        public void onDownloadFailedCompletely(BaseModel model) {
            for (Object o : DownloadManager.Instance.generalDownloadListeners) {
                DownloadListener listener = (DownloadListener)o;
                listener.onDownloadFailedCompletely(model);
            }
        }
    }
    
}
