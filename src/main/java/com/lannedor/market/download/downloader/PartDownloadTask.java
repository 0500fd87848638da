/*
 * Downloads one byte range of a DownloadInfo's file over HTTP and appends it to that part's file
 * on disk, resuming after whatever bytes the file already holds. The constructor builds an
 * HttpClient with 30-second timeouts. onExecute reads the PartInfo at partIndex, sends a GET whose
 * query carries device, user, item and byte-range values, and streams the body into the part file
 * in 10 KB chunks. It reports start, progress, completion, cancellation or failure to the
 * PartDownloadListener. cancel() sets a flag that the copy loop checks, and cancels the Future
 * passed to setFuture.
 */
package com.lannedor.market.download.downloader;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.communication.BaseProxy;
import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.download.exception.SkipException;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.user.Device;
import com.lannedor.market.user.User;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PartDownloadTask extends Task {

    static final String LOG_TAG = "Cando2";

    HttpClient client;
    DownloadInfo downloadInfo;
    PartDownloadListener listener;

    /**
     * Set by cancel(), usually from another thread, and read after each chunk in the copy loop;
     * once true the loop throws SkipException, which ends the task through onDownloadCanceled.
     */
    Boolean cancel = false;

    int partIndex;
    Future future;

    /**
     * Each task owns its own client, whose connect and socket-read timeouts are 30000 ms each and
     * which sends CandoApplication.UserAgent as its user agent.
     */
    public PartDownloadTask(DownloadInfo downloadInfo, int partIndex,  PartDownloadListener listener) {
        this.downloadInfo = downloadInfo;
        this.partIndex = partIndex;
        this.listener = listener;

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        client = new DefaultHttpClient(httpParameters);
        client.getParams().setParameter("http.useragent", CandoApplication.UserAgent);

    }

    @Override
    public void onExecute() {

        Logger.Instance.add("download starting part " + partIndex + "...");

        HttpResponse response;
        InputStream in = null;
        FileOutputStream out =null;
        try {
            // downloadParts holds PartInfo objects; a part already marked completed reports
            // completion at once and makes no request.
            DownloadInfo.PartInfo partInfo = (DownloadInfo.PartInfo) downloadInfo.downloadParts.get(partIndex);
            if (partInfo.isCompleted()) {
                if (listener!=null)
                    listener.onDownloadCompleted(downloadInfo, partIndex);
                return;
            }

            File file = new File(partInfo.filename);
            // mkdirs returns false both on failure and when the directory already exists, so the
            // isDirectory check decides; a missing directory becomes a disk-error
            // DownloadException, reported by the generic catch.
            file.getParentFile().mkdirs();

            if (!file.getParentFile().isDirectory())
                throw new DownloadException(DownloadException.ERROR_CODE_DISK);

            // resume from the bytes already written to the part file
            long fromByte = partInfo.fromByte + file.length();
            // With fromByte 1000, toByte 5000 and 1500 bytes already on disk, the query asks for
            // from-byte=2500 and to-byte=5000.
            List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("uuid", Device.DEVICE_ID));
            nameValuePairs.add(new BasicNameValuePair("user-id", User.getUserId()));
            nameValuePairs.add(new BasicNameValuePair("item-id", Long.toString(downloadInfo.id)));
            nameValuePairs.add(new BasicNameValuePair("sdk-ver", "" + Build.VERSION.SDK_INT));
            nameValuePairs.add(new BasicNameValuePair("from-byte", Long.toString(fromByte)));
            nameValuePairs.add(new BasicNameValuePair("to-byte", Long.toString(partInfo.toByte)));
            nameValuePairs.add(new BasicNameValuePair("part", Integer.toString(partIndex)));
            nameValuePairs.add(new BasicNameValuePair("uq", downloadInfo.uuid));


            String query = URLEncodedUtils.format(nameValuePairs, "utf-8");
            String serviceURL;
            // A download URL carried on the PackageModel takes precedence; otherwise the market
            // apk service path is built by BaseProxy.prepareURL.
            if (downloadInfo.data!=null && !TextUtils.isEmpty(((PackageModel) downloadInfo.data).downloadURL))
                serviceURL = ((PackageModel)downloadInfo.data).downloadURL;
            else
                serviceURL = BaseProxy.prepareURL("%URL_CONTEXT%service/market/apk");

            HttpGet request = new HttpGet(serviceURL + "?" + query);

            Logger.Instance.add(serviceURL + "?" + query);

            // This logs the part's original fromByte, not the resumed offset sent in the query.
            Log.i(LOG_TAG, String.format(Locale.US,"download id=%d part=%d from=%d to=%d url=%s",
                    downloadInfo.id,
                    partIndex,
                    partInfo.fromByte,
                    partInfo.toByte,
                    serviceURL + "?" + query
            ));


            response = client.execute(request);
            int sc = response.getStatusLine().getStatusCode();
            Log.i(LOG_TAG, String.format(Locale.US,"download id=%d part=%d sc=%d",
                    downloadInfo.id,
                    partIndex,
                    sc
            ));

            Logger.Instance.add("part " + partIndex + " status-code=" + sc);

            // Any status of 300 or more, redirects included, shuts down this task's connection
            // manager and fails with the status code as the error code.
            if (sc >= 300) {
                client.getConnectionManager().shutdown();
                throw new DownloadException(sc);
            }

            long contentLength = 0;
            // The header value is only logged; completion is judged later by file length.
            contentLength = getContentLength(response);

            Log.i(LOG_TAG, String.format(Locale.US,"download id=%d part=%d length=%d",
                    downloadInfo.id,
                    partIndex,
                    contentLength
            ));

            // totalLen is the full size of the part, so progress counts bytes from earlier runs
            // too, e.g. 1500 of 4000 bytes gives 37.
            long totalLen = partInfo.toByte - partInfo.fromByte;



            long downloadedLength = file.length();
            int progress = (int) (( 100f * downloadedLength / totalLen));

            int dataSize = 1024*10;
            byte[] buffer = new byte[dataSize];

            // The calculator's baseline is the bytes already on disk, so resumed bytes are not
            // counted toward speed.
            downloadSpeedCalculator speedCalc = new downloadSpeedCalculator(downloadedLength);
            speedCalc.startTime = System.nanoTime();
            double speed = 0;

            if (listener!=null)
                listener.onDownloadStarted(downloadInfo, partIndex, totalLen, downloadedLength, progress);

            // Append mode keeps the earlier bytes, which matches the from-byte offset requested
            // above.
            out = new FileOutputStream(partInfo.filename, true);
            in = response.getEntity().getContent();

            int c;

            while ((c = in.read(buffer, 0, dataSize)) != -1) {
                // Write failures map to the disk error code, while read failures from the network
                // fall through to the generic catch and are wrapped.
                try {
                    out.write(buffer, 0, c);
                }

                catch (IOException e) {
                    Logger.Instance.add("part " + partIndex + " diskException!!!");
                    throw new DownloadException(DownloadException.ERROR_CODE_DISK);
                }

                downloadedLength += c;
                progress = (int) (( 100f * downloadedLength / totalLen));

                // speed keeps its last value, 0 at first, until more than a second has passed
                // since the previous measurement.
                if (speedCalc.isReady()) {
                    speed = speedCalc.getDownloadSpeed(downloadedLength);
                }

                if (listener!=null)
                    listener.onDownloadProgress(downloadInfo, partIndex, totalLen, downloadedLength, progress, speed);

                // The check runs after each chunk is written and reported, so a canceled part
                // keeps its bytes on disk for a later resume.
                synchronized (cancel) {
                    if (cancel)
                        throw new SkipException();
                }

            }



            Logger.Instance.add("part " + partIndex + " closing file...");
            try {
                out.flush();
                out.close();
            }
            catch (IOException e) {
                Logger.Instance.add("part " + partIndex + " diskException!!!");
                throw new DownloadException(DownloadException.ERROR_CODE_DISK);
            }

            in.close();
            response.getEntity().consumeContent();

            // Success means the file length equals totalLen, not that the stream ended; with
            // totalLen 4000 and a 3900-byte file the part fails with ERROR_CODE_DOWNLOAD.
            if (listener != null) {
                file = new File(partInfo.filename);
                if (file.length() == totalLen) {
                    listener.onDownloadCompleted(downloadInfo, partIndex);
                }
                else {
                    listener.onDownloadFailed(downloadInfo, partIndex, new DownloadException(DownloadException.ERROR_CODE_DOWNLOAD));
                }
            }

        } catch (SkipException se) {
            Logger.Instance.add("part " + partIndex + " skipException!!!");
            if (listener!=null)
                listener.onDownloadCanceled(downloadInfo, partIndex);
        } catch (Exception e) {
            // Every failure that is not a cancellation is recorded as an analytics event, and any
            // other exception is wrapped so the listener always receives a DownloadException with
            // an error code.
            GoogleAnalyticsHelper.Instance.addEvent("network", "error_download", "");
            e.printStackTrace();
            DownloadException de;
            if (e instanceof DownloadException)
                de = (DownloadException) e;
            else
                de = new DownloadException(e);

            Logger.Instance.add("part " + partIndex + " downloadException code=" + de.getErrorCode());
            if (listener != null)
                listener.onDownloadFailed(downloadInfo, partIndex, de);
        } finally {
            // Runs on every exit path, including the early return for a completed part, where both
            // streams are still null.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void setFuture(Future future) {
        this.future = future;
    }

    /**
     * The flag stops the copy loop at its next check; future.cancel(true) may also interrupt the
     * thread running the task.
     */
    public void cancel() {
        synchronized (cancel) {
            cancel = true;
        }

        if (future!=null)
            future.cancel(true);
    }

    /**
     * Takes the first Content-Length header, matched case-insensitively, or 0 when none is
     * present; a non-numeric value throws NumberFormatException, which onExecute turns into a
     * failure.
     */
    long getContentLength(HttpResponse response) {
        long contentLength = 0;
        Header[] headerFields = response.getAllHeaders();
        for (Header header : headerFields) {
            if (header.getName().equalsIgnoreCase("Content-Length")) {
                contentLength = Long.parseLong(header.getValue());
                break;
            }
        }

        return contentLength;
    }

    /**
     * Every callback has an empty default, so a subclass overrides only those it needs; all are
     * called on the thread running onExecute.
     */
    public static abstract class PartDownloadListener {
        public void onDownloadStarted(DownloadInfo downloadInfo, int part, long totalLen, long downloadedLen, int progress) {}
        public void onDownloadProgress(DownloadInfo downloadInfo, int part, long totalLen, long downloadedLen, int progress, double speed) {}
        public void onDownloadCompleted(DownloadInfo downloadInfo, int part) {}
        public void onDownloadCanceled(DownloadInfo downloadInfo, int part) {}
        public void onDownloadFailed(DownloadInfo downloadInfo, int part, DownloadException e) {}
    }

    // measures bytes per second over intervals of more than one second
    class downloadSpeedCalculator {
        /**
         * Written by isReady and read by getDownloadSpeed, so isReady must be called before each
         * speed reading.
         */
        double ellapsedTime;

        long startTime;
        long lastenght;

        public downloadSpeedCalculator(long lastenght) {
            this.lastenght = lastenght;
        }


        /**
         * With a stored 10000 bytes, a new count of 25000 and 1.5 seconds elapsed this returns
         * 10000 bytes per second, then makes 25000 and the current time the next baseline.
         */
        public double getDownloadSpeed(long lastenght) {
            double downloadSpeed = (double)(lastenght - this.lastenght) / ellapsedTime;
            this.lastenght = lastenght;
            startTime = System.nanoTime();
            return downloadSpeed;
        }

        /**
         * Converts nanoseconds to seconds, e.g. 1500000000 ns gives 1.5 and returns true.
         */
        public boolean isReady() {
            long endTime = System.nanoTime();
            ellapsedTime = (endTime - startTime) / 1000000000.0; //divide by 1000000000 to get seconds.
            return ellapsedTime > 1;
        }
    }
}
