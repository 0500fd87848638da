/*
 * Builds every download path under one folder in the app's cache directory, with a subfolder per
 * package namespace and files named after the versionCode. Info, temporary info, finished package
 * and per-part files differ only by extension, and the .info filter lets DownloadManager find
 * stored records.
 */
package com.lannedor.market.download;

import android.text.TextUtils;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.PathUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class DownloadPathController {
    public static DownloadPathController Instance = new DownloadPathController();

    String downloadPath;
    /**
     * Matches only names ending in .info, so .inf_ temporary info files and .tmp part files are
     * skipped.
     */
    public static FilenameFilter infoFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String s) {
            return !TextUtils.isEmpty(s) && s.endsWith(".info");
        }
    };

    /**
     * Reads CandoApplication.Instance when the static Instance is created, so the application
     * object must be set by then.
     */
    public DownloadPathController() {
        downloadPath = PathUtil.getCacheDirectory(CandoApplication.Instance, "download").getAbsolutePath();
    }

    /**
     * For namespace a.b and versionCode 12 this gives downloadPath/a.b/apk_12.info; Locale.US
     * keeps the number in ASCII digits.
     */
    public String getDownloadInfoFilename(PackageModel packageModel) {
        return new File(downloadPath, String.format(Locale.US, "%s/apk_%d.info",
                packageModel.namespace, packageModel.versionCode)).toString();
    }

    public String getDownloadInfoTempFilename(PackageModel packageModel) {
        return new File(downloadPath, String.format(Locale.US, "%s/apk_%d.inf_",
                packageModel.namespace, packageModel.versionCode)).toString();
    }

    /**
     * Null for a missing record, a missing payload or a non-package payload; otherwise the same
     * path as the PackageModel overload.
     */
    public String getDownloadInfoFilename(DownloadInfo dlinfo) {
        if (dlinfo == null || dlinfo.data == null) return null;
        if (dlinfo.data instanceof PackageModel) {
            PackageModel packageModel = (PackageModel) dlinfo.data;
            return new File(downloadPath, String.format(Locale.US, "%s/apk_%d.info",
                    packageModel.namespace, packageModel.versionCode)).toString();
        } else return null;
    }

    public String getDownloadFilename(PackageModel packageModel) {
        return new File(downloadPath, String.format(Locale.US, "%s/apk_%d.apk",
                packageModel.namespace, packageModel.versionCode)).toString();
    }

    public String getDownloadFilename(DownloadInfo dlinfo) {
        if (dlinfo == null || dlinfo.data == null) return null;
        if (dlinfo.data instanceof PackageModel) {
            return getDownloadFilename((PackageModel)dlinfo.data);
        }
        else return null;
    }

    /**
     * One file per part, for example apk_12.tmp0 and apk_12.tmp1 for part indexes 0 and 1.
     */
    public String getDownloadTempFilename(PackageModel packageModel, int partIndex) {
        return new File(downloadPath, String.format(Locale.US, "%s/apk_%d.tmp%d",
                packageModel.namespace, packageModel.versionCode, partIndex)).toString();
    }
}
