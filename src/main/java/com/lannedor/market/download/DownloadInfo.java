/*
 * Describes one package download and keeps it as JSON in an info file beside the downloaded data,
 * so an interrupted download can be listed and resumed. The payload model in data picks every path
 * through DownloadPathController, and only a PackageModel payload yields paths or causes anything
 * to be saved, loaded or found. The download is split into PartInfo byte ranges whose files are
 * measured on disk to report progress and completion. hashCode and equals follow the payload,
 * which lets DownloadManager key its maps by a package's hash code.
 */
package com.lannedor.market.download;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.download.downloader.Downloader;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.Path;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo {
    public static final String TYPE_APK = "apk";

    /**
     * Set by the downloader that created this record; DownloadManager calls start and
     * getDownloadListener on it for records held in its maps.
     */
    public Downloader downloader;
    public long id;
    /**
     * A fresh random UUID for each instance, replaced by the stored value when fromJSON runs.
     */
    public String uuid;
    public String type;
    /**
     * Path of the finished file; isCompleted only checks that it exists.
     */
    public String filename;
    public long filesize;
    /**
     * The payload; file paths, equality and hashing all depend on it, so it must be set before
     * save, load or exists do anything.
     */
    public BaseModel data;

    /**
     * Raw list of PartInfo entries; the methods here cast each element to PartInfo.
     */
    public List downloadParts = new ArrayList();

    public DownloadInfo() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Returns the .info path for a package payload, otherwise null.
     */
    public String getFilePath() {
        if (data instanceof PackageModel)
            return DownloadPathController.Instance.getDownloadInfoFilename((PackageModel)data);
        else
            return null;
    }

    public String getTempFilePath() {
        if (data instanceof PackageModel)
            return DownloadPathController.Instance.getDownloadInfoTempFilename((PackageModel)data);
        else
            return null;
    }

    public void save() {
        if (data instanceof PackageModel) {
            BufferedWriter writer = null;
            try {
                File file = new File(DownloadPathController.Instance.getDownloadInfoFilename((PackageModel)data));
                // Creates the per-namespace folder the info file lives in; the FileWriter opens
                // with append false, so each save replaces the previous JSON.
                file.getParentFile().mkdirs();
                writer = new BufferedWriter(new FileWriter(file, false));
                writer.write(toJSON());
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) { }
                }
            }
        }
    }

    /**
     * Same as save but writes to the .inf_ temporary path, which the .info filename filter does
     * not pick up.
     */
    public void saveAsTemp() {
        if (data instanceof PackageModel) {
            BufferedWriter writer = null;
            try {
                File file = new File(DownloadPathController.Instance.getDownloadInfoTempFilename((PackageModel)data));
                file.getParentFile().mkdirs();
                writer = new BufferedWriter(new FileWriter(file, false));
                writer.write(toJSON());
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) { }
                }
            }
        }
    }

    /**
     * Removes both the info file and its temporary copy; part files and the finished file are left
     * alone.
     */
    public void deleteFile() {
        File f = new File(getFilePath());
        File tf = new File(getTempFilePath());
        try {
            if (f.exists()) f.delete();
            if (tf.exists()) tf.delete();
        } catch (Exception e) { }
    }

    /**
     * Reads the .info file and overwrites this object's fields from it; read or parse errors are
     * printed and leave the fields set so far in place.
     */
    public void load() {
        if (data instanceof PackageModel) {
            try {
                File file = new File(DownloadPathController.Instance.getDownloadInfoFilename((PackageModel)data));
                String jsonText = new Path(file).readToEnd();
                fromJSON(jsonText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks for the info file, not for the downloaded package itself.
     */
    public boolean exists() {
        if (data instanceof PackageModel) {
            File file = new File(DownloadPathController.Instance.getDownloadInfoFilename((PackageModel)data));
            if (file.exists() && file.isFile())
                return true;
        }
        return false;
    }

    /**
     * Hashes like the payload, so DownloadManager can find this record with
     * packageModel.hashCode().
     */
    @Override
    public int hashCode() {
        if (data != null) {
            return data.hashCode();
        }
        return super.hashCode();
    }

    /**
     * Two records are equal when both hold equal PackageModel payloads; every other case falls
     * back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (data instanceof PackageModel && obj != null && obj instanceof DownloadInfo)
            if (((DownloadInfo) obj).data instanceof PackageModel)
                return ((PackageModel)data).equals(((DownloadInfo)obj).data);
        return super.equals(obj);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, giving
     * false; otherwise the installed versionCode must equal the payload's.
     */
    public boolean isInstalled() {
        try {
            if (data instanceof PackageModel) {
                PackageModel packageModel = (PackageModel)data;
                if (packageModel == null) return false;

                PackageManager manager = CandoApplication.Instance.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        packageModel.namespace, 0);
                return info.versionCode == packageModel.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) { }
        return false;
    }

    /**
     * True only when the package is installed and the payload's versionCode is higher, for example
     * 14 against an installed 12.
     */
    public boolean isUpdate() {
        try {
            if (data instanceof PackageModel) {
                PackageModel packageModel = (PackageModel)data;
                if (packageModel == null) return false;

                PackageManager manager = CandoApplication.Instance.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        packageModel.namespace, 0);
                return packageModel.versionCode > info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) { }
        return false;
    }

    public boolean isDownloading() {
        if (data instanceof PackageModel) {
            return DownloadManager.Instance.isDownloading((PackageModel)data);
        }
        return false;
    }

    /**
     * A null filename makes the File constructor throw, and the catch returns false.
     */
    public boolean isCompleted() {
        try {
            File file = new File(this.filename);
            return file.exists();
        } catch (Exception e) { }
        return false;
    }

    public boolean isAllPartCompleted() {
        for (Object p : downloadParts)
            if (!((PartInfo)p).isCompleted())
                return false;
        return true;
    }

    /**
     * Sums the bytes on disk for all parts and scales by the total: with filesize 2000 and parts
     * holding 500 and 700 bytes, 1200 * 100 / 2000 gives 60. Multiplying before dividing keeps the
     * integer result from dropping to 0, and a filesize of zero or less returns 0 instead of
     * dividing by zero.
     */
    public int getDownloadPercent() {
        if (filesize <= 0) return 0;
        long downloadedSize = 0;
        for (Object p : downloadParts) {
            downloadedSize += ((PartInfo)p).getDownloadedSize();
        }
        return (int)(downloadedSize * 100 / filesize);
    }

    /**
     * Writes the scalar fields, each part's file and byte range, and the payload's own JSON; data
     * is left out when it is null or its toJSON returns null.
     */
    public String toJSON() {
        JSONObject root = new JSONObject();
        try {
            root.put("type", this.type);
            root.put("id", this.id);
            root.put("uuid", this.uuid);
            root.put("filename", this.filename);
            root.put("filesize", this.filesize);

            JSONArray parts = new JSONArray();
            for (Object item : this.downloadParts) {
                JSONObject part = new JSONObject();
                PartInfo pi = (PartInfo)item;
                part.put("filename", pi.filename);
                part.put("fromByte", pi.fromByte);
                part.put("toByte", pi.toByte);
                parts.put(part);
            }
            root.put("parts", parts);

            if (data != null) {
                JSONObject dataJson = data.toJSON();
                if (dataJson != null)
                    root.put("data", dataJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    /**
     * Reads back what toJSON writes; every key but data is required, and a missing one throws a
     * JSONException that is printed, leaving the fields set so far in place.
     */
    public void fromJSON(String jsonText) {
        try {
            JSONObject root = new JSONObject(jsonText);

            this.type = root.getString("type");
            this.id = root.getLong("id");
            this.uuid = root.getString("uuid");
            this.filename = root.getString("filename");
            this.filesize = root.getLong("filesize");

            // Cleared first so parts from an earlier state are not kept next to the loaded ones.
            this.downloadParts.clear();
            JSONArray parts = root.getJSONArray("parts");
            for (int i = 0; i < parts.length(); i++) {
                PartInfo part = new PartInfo();
                JSONObject partJson = parts.getJSONObject(i);
                part.filename = partJson.getString("filename");
                part.fromByte = partJson.getLong("fromByte");
                part.toByte = partJson.getLong("toByte");
                this.downloadParts.add(part);
            }

            // Reset so that stored JSON without a payload does not keep the previous one.
            data = null;
            if (root.has("data")) {
                JSONObject dataJson = root.getJSONObject("data");
                data = BaseModel.fromJSON(dataJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One byte range of the download, stored in its own file.
     */
    public static class PartInfo {
        public String filename;
        public long fromByte;
        public long toByte;

        /**
         * Expected size of the part file, for example 1000 when fromByte is 0 and toByte is 1000.
         */
        public long length() { return toByte - fromByte; }
        public long downloadedLength() {
            long len;
            try {
                File file = new File(filename);
                // A directory at that path counts as zero bytes.
                len = file.isDirectory() ? 0 : file.length();
            } catch (Exception e) {
                len = 0;
            }
            return len;
        }
        /**
         * Complete when the part file exists and its size equals length().
         */
        public boolean isCompleted() {
            try {
                File file = new File(filename);
                return file.exists() && length() == file.length();
            } catch (Exception e) {
                return false;
            }
        }
        public long getDownloadedSize() {
            try {
                File file = new File(filename);
                return file.length();
            } catch (Exception e) { }
            return 0;
        }
    }

}
