/*
 * Downloads a package's file as byte-range parts run on a per-package executor, merges the parts
 * into the final file and reports to a DownloadListener. prepare() must run before start(): it
 * loads a saved DownloadInfo or builds and saves a new one, and start() returns null without it.
 * Part callbacks update shared per-part arrays and pass averaged progress on to the listener. Once
 * every part reaches 100, a FileMergeTask is queued on the same executor. Failure and cancel paths
 * go through finish(), and failEventTriggered keeps the first cancel or fail event to one per
 * downloader.
 */
package com.lannedor.market.download.downloader;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.DownloadManager;
import com.lannedor.market.download.DownloadPathController;
import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.download.listener.DownloadListener;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultipartPackageDownloader extends Downloader {

    PackageModel pack;
    DownloadListener listener;
    DownloadInfo downloadInfo;
    RealtimeTaskExecutor taskExecutor;

    /**
     * Holds the PartDownloadTask for each started part, in part order; finish() cancels them.
     */
    List partDownloadTasks = new ArrayList();

    int[] partsPercent;
    double[] partsDownloadSpeed;

    /**
     * Marks parts that have reported a cancel or fail, so the "completely" events fire only once
     * all parts have.
     */
    boolean[] failedParts;
    boolean failEventTriggered = false;
    /**
     * Set on the first finish() call so shutdown and cancellation happen once.
     */
    boolean finishing = false;

    public MultipartPackageDownloader(PackageModel pack, DownloadListener downloadListener) {

        super(pack, downloadListener);

        this.pack = pack;
        this.listener = downloadListener;

        taskExecutor = new RealtimeTaskExecutor("FileDownloader-" + pack.id, 1, 4);
    }

    @Override
    public DownloadInfo prepare() {

        Logger.Instance.add("preparing download " + pack.namespace);

        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.data = pack;

        if (downloadInfo.exists()) {
            downloadInfo.load();
        } else {

            downloadInfo.type = "apk";
            downloadInfo.id = pack.id;
            downloadInfo.filename = DownloadPathController.Instance.getDownloadFilename(pack);
            // The compatible size is used whenever compatibleVersionCode is positive, otherwise
            // the plain size.
            downloadInfo.filesize = pack.compatibleVersionCode > 0 ? pack.compatibleSize : pack.size;

            // With a divisor of 1 and a single iteration, exactly one part is built, from byte 0
            // to filesize; a 5000-byte file gives from=0, to=5000.
            long partSize = (downloadInfo.filesize / 1L);

            for (int i = 0; i < 1; i++) {

                DownloadInfo.PartInfo partInfo = new DownloadInfo.PartInfo();
                partInfo.filename = DownloadPathController.Instance.getDownloadTempFilename(pack, i);
                partInfo.fromByte = i * partSize;
                // Part 0 always ends at filesize; any later part would end at fromByte plus
                // partSize.
                partInfo.toByte = i == 0 ? downloadInfo.filesize : (partInfo.fromByte + partSize);

                downloadInfo.downloadParts.add(partInfo);

                Logger.Instance.add("download part #" + i + " size= " + downloadInfo.filesize + " from=" + partInfo.fromByte + " to=" + partInfo.toByte);
            }

            // Saving lets a later prepare() find the info through exists() and reload it instead
            // of rebuilding the part layout.
            downloadInfo.save();
        }

        // The field and the back-reference let start(), the callbacks and holders of the info
        // reach this same instance.
        this.downloadInfo = downloadInfo;
        downloadInfo.downloader = this;

        return downloadInfo;
    }

    @Override
    public DownloadInfo start() {

        if (downloadInfo != null) {

            int numParts = downloadInfo.downloadParts.size();
            // The arrays are sized from the loaded or new part list and are indexed by the part
            // number each task reports.
            partsPercent = new int[numParts];
            partsDownloadSpeed = new double[numParts];
            failedParts = new boolean[numParts];

            for (int i = 0; i < numParts; i++) {

                PartDownloadTask task = new PartDownloadTask(downloadInfo, i, onPartDownload);
                partDownloadTasks.add(task);
                task.setFuture(taskExecutor.execute(task));
            }

            return downloadInfo;
        }

        // Reached only when prepare() has not run.
        return null;
    }

    @Override
    public PackageModel getModel() {
        return (PackageModel) super.getModel();
    }

    @Override
    public void cancel() {

        finish();
    }

    PartDownloadTask.PartDownloadListener onPartDownload = new PartDownloadTask.PartDownloadListener() {

        @Override
        public void onDownloadStarted(DownloadInfo downloadInfo, int part, long currentSize, long totalSize, int progressPercent) {

            partsPercent[part] = progressPercent;
            partsDownloadSpeed[part] = 0;

            // After a cancel or fail has been reported, per-part values are still recorded but no
            // longer forwarded.
            if (!failEventTriggered) {

                float totalPercent = 0;

                for (int i = 0; i < partsPercent.length; i++)
                    totalPercent += partsPercent[i];

                // Overall percent is the mean of the part percents; parts at 40 and 60 report 50.
                // currentSize and totalSize come from the reporting part alone.
                totalPercent = totalPercent / (float) partsPercent.length;

                if (listener != null)
                    listener.onDownloadStarted(pack, currentSize, totalSize, (int) totalPercent);
            }
        }

        @Override
        public void onDownloadProgress(DownloadInfo downloadInfo, int part, long currentSize, long totalSize, int progressPercent, double speed) {

            partsPercent[part] = progressPercent;
            partsDownloadSpeed[part] = speed;

            if (!failEventTriggered) {

                float totalPercent = 0;
                double totalSpeed = 0;

                for (int i = 0; i < partsPercent.length; i++) {
                    totalPercent += partsPercent[i];
                    totalSpeed += partsDownloadSpeed[i];
                }

                totalPercent = totalPercent / (float) partsPercent.length;
                // Speed is averaged, not summed, so parts at 100 and 300 report 200.
                totalSpeed = totalSpeed / (double) partsDownloadSpeed.length;

                if (listener != null)
                    listener.onDownloadProgress(pack, currentSize, totalSize, (int) totalPercent, totalSpeed);
            }
        }

        @Override
        public void onDownloadCompleted(DownloadInfo downloadInfo, int part) {

            partsPercent[part] = 100;

            // Only the last part to reach 100 gets past this check and starts the merge.
            for (int i = 0; i < partsPercent.length; i++) {
                if (partsPercent[i] < 100)
                    return;
            }

            String[] sourceFilenames = new String[partsPercent.length];

            for (int i = 0; i < partsPercent.length; i++)
                sourceFilenames[i] = ((DownloadInfo.PartInfo) downloadInfo.downloadParts.get(i)).filename;

            String targetFilename = downloadInfo.filename;

            taskExecutor.execute(new FileMergeTask(sourceFilenames, targetFilename, onFilesMerged));
        }

        @Override
        public void onDownloadCanceled(DownloadInfo downloadInfo, int part) {

            // An empty task list means start() never queued parts, so only the single cancel event
            // is sent.
            if (partDownloadTasks.size() > 0) {

                // When this callback was raised from finish() itself, the finishing flag makes
                // this call return at once.
                finish();

                if (!failEventTriggered) {
                    failEventTriggered = true;
                    if (listener != null)
                        listener.onDownloadCanceled(pack);
                }

                // finish() reports part 0, so with one part this already completes the set.
                failedParts[part] = true;

                for (int i = 0; i < failedParts.length; i++) {
                    if (!failedParts[i])
                        return;
                }

                if (listener != null)
                    listener.onDownloadCanceledCompletely(pack);

            } else {

                if (!failEventTriggered) {
                    failEventTriggered = true;
                    if (listener != null)
                        listener.onDownloadCanceled(pack);
                }
            }
        }

        @Override
        public void onDownloadFailed(DownloadInfo downloadInfo, int part, DownloadException exception) {

            // Every part failure stops the whole download; the other parts are cancelled through
            // finish().
            finish();

            if (!failEventTriggered) {
                failEventTriggered = true;
                if (listener != null)
                    listener.onDownloadFailed(pack, exception);
            }

            failedParts[part] = true;

            for (int i = 0; i < failedParts.length; i++) {
                if (!failedParts[i])
                    return;
            }

            if (listener != null)
                listener.onDownloadFailedCompletely(pack);
        }
    };

    FileMergeTask.onFileMergeListener onFilesMerged = new FileMergeTask.onFileMergeListener() {
        @Override
        public void onFilesMerged() {

            try {
                // Part files are removed only after a successful merge; a delete error skips the
                // rest but still reaches the finally block.
                for (int i = 0; i < downloadInfo.downloadParts.size(); i++)
                    (new File(((DownloadInfo.PartInfo) downloadInfo.downloadParts.get(i)).filename)).delete();
            } catch (Exception e) {
                // leftover part files are ignored
            } finally {

                // The executor is shut down before the listener is told, whether or not deleting
                // the part files failed.
                taskExecutor.forceShutdown();

                if (listener != null)
                    listener.onDownloadCompleted(pack, downloadInfo.filename);

                sendDownloadConfirmationStat();
            }
        }

        @Override
        public void onFail() {

            taskExecutor.forceShutdown();

            // A merge failure is reported as a download failure without an exception.
            if (listener != null)
                listener.onDownloadFailed(pack, null);

            sendDownloadConfirmationStat();
        }
    };

    void finish() {

        // Later calls, including the one reached through onDownloadCanceled below, return
        // immediately.
        if (finishing)
            return;
        finishing = true;

        taskExecutor.forceShutdown();

        // A package still in DownloadManager's queue gets a cancel for part 0 raised directly;
        // otherwise each started part task is cancelled.
        if (DownloadManager.Instance.isInDownloadQueue(pack)) {

            onPartDownload.onDownloadCanceled(null, 0);

        } else {

            for (int i = 0; i < partDownloadTasks.size(); i++) {

                PartDownloadTask partDownloadTask = (PartDownloadTask) partDownloadTasks.get(i);
                partDownloadTask.cancel();
            }
        }
    }

    void sendDownloadConfirmationStat() {

        try {

            // successInstall is true when a package with this namespace is found installed; an
            // exception from the check or the service call is printed and dropped.
            boolean successInstall = AppUtil.getInstalledPackage(CandoApplication.Instance, pack.namespace) != null;

            AppServiceProxy.newInstance().confirmDownload(pack.id, successInstall);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
