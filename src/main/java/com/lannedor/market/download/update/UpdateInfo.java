/*
 * Holds the result of one update check: apps with available updates, every installed app seen, the
 * check and notification times, and the newest version code of the app itself. It converts to and
 * from JSON text for a cache file; toJSON feeds saveToFile, and fromJSONString rebuilds an
 * instance from the same text.
 */
package com.lannedor.market.download.update;

import com.lannedor.market.model.PackageModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    /**
     * It is the last version code of Android Cando, if this code is greater than this app VERSION_CODE, an update
     * option will be shown...
     */
    public int finalCandoVersion; // old naming crap
    /**
     * list of apps that have updates
     */
    public List<PackageModel> updates = new ArrayList<PackageModel>();
    /**
     * list of all installed apps on device
     */
    public List<PackageModel> apps = new ArrayList<PackageModel>();
    /**
     * last time update was performed
     */
    public long updateTime;
    /**
     * last time packages update notification was shown
     */
    public long notificationTime;

    /**
     * Returns null if building the JSON throws. updateTime is stored under the key "time", which
     * fromJSONString reads back.
     */
    public String toJSON() {
        String json = null;
        try {

            JSONObject obj = new JSONObject();

            JSONArray updatesCol = new JSONArray();
            for (PackageModel app : updates) {
                updatesCol.put(app.toJSON());
            }
            obj.put("updates", updatesCol);

            JSONArray appsCol = new JSONArray();
            for (PackageModel app : apps) {
                appsCol.put(app.toJSON());
            }
            obj.put("apps", appsCol);

            obj.put("time", updateTime);
            obj.put("finalCandoVersion", finalCandoVersion);
            obj.put("notificationTime", notificationTime);

            json = obj.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * The keys time, updates and apps are required, so a missing one throws JSONException and the
     * result is null. finalCandoVersion and notificationTime fall back to 0 when absent.
     */
    public static UpdateInfo fromJSONString(String json) {
        UpdateInfo info = null;
        try {

            JSONObject obj = new JSONObject(json);
            info = new UpdateInfo();
            info.updateTime = obj.getLong("time");
            info.finalCandoVersion = obj.optInt("finalCandoVersion");
            info.notificationTime = obj.optLong("notificationTime");

            JSONArray arr = obj.getJSONArray("updates");
            for (int i = 0; i < arr.length(); i++) {
                info.updates.add(PackageModel.fromJSON(arr.getJSONObject(i)));
            }

            arr = obj.getJSONArray("apps");
            for (int i = 0; i < arr.length(); i++) {
                info.apps.add(PackageModel.fromJSON(arr.getJSONObject(i)));
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            info = null;
        }

        return info;
    }

    /**
     * Overwrites the file rather than appending. It reports true only after the writer has been
     * flushed and closed. Any failure, including toJSON returning null, is logged and yields
     * false.
     */
    public boolean saveToFile(String path) {
        boolean success = false;
        try {
            File file = new File(path);
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
            try {
                writer.write(toJSON());
                writer.flush();
            } finally {
                writer.close();
            }
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

}
