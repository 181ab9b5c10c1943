/*
 * Records user actions as ActionLog rows and uploads them in batches. logAction stamps each entry
 * with the current time and its yyyy-MM-dd date before saving it. uploadActionLogs takes the date
 * returned by getLatestActionLogDate, loads that date's logs, converts them to JSON and posts
 * them. Stored logs are deleted through deleteActionLogsBefore only after the server reports
 * success, and one upload call covers a single date.
 */
package com.yy.bluetooth.le.wakeuplight.statistics;

import android.text.TextUtils;

import com.yy.bluetooth.le.wakeuplight.api.APIConfig;
import com.yy.bluetooth.le.wakeuplight.api.ApiCallback;
import com.yy.bluetooth.le.wakeuplight.api.ApiClient;
import com.yy.bluetooth.le.wakeuplight.api.RequestParams;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;
import com.yy.bluetooth.le.wakeuplight.util.LocalDateUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本类实现了用户行为上报
 */

public class ActionReporter {

    public static void logAction(String macAddress, String uuid, String versionName, int type, String name, String value) {
        ActionLog log = new ActionLog();
        log.macAddress = macAddress;
        log.actionType = type;
        log.actionName = name;
        log.actionValue = value;
        log.actionTime = System.currentTimeMillis();
        // Derived from the same millisecond value as actionTime, so both fields describe the same
        // instant.
        log.actionDate = LocalDateUtils.formatDate(new Date(log.actionTime), "yyyy-MM-dd");
        log.uuid = uuid;
        log.versionName = versionName;
        DatabaseManager.getInstance().saveActionLog(log);
    }

    public static void uploadActionLogs() {
        // Nothing is uploaded when no date comes back, whether null or empty.
        final String latestDate = DatabaseManager.getInstance().getLatestActionLogDate();
        if (!TextUtils.isEmpty(latestDate)) {
            ArrayList<ActionLog> logs = DatabaseManager.getInstance().getActionLogsByDate(latestDate);
            if(logs != null && logs.size() > 0) {
                // Computed before the request and captured by the callback as a fixed bound; for
                // example, logs with ids 7, 12 and 9 give 12.
                final int maxId = findMaxId(logs);
                JSONArray jsonLogs = toJsonArray(logs);
                // A null array means conversion failed; nothing is sent and the logs stay in the
                // database.
                if(jsonLogs != null && jsonLogs.length() > 0) {
                    RequestParams params = Utils.buildCommonParams();
                    // The whole batch is sent as one JSON string under the log parameter, added to
                    // the common parameters.
                    params.put("log", jsonLogs.toString());
                    ApiClient.getInstance().request(APIConfig.API.UploadActionLog, params, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response, RequestParams params) {
                            ResponseResult result = Utils.parseResponse(response);
                            if(result.isSuccess()) {
                                // Deletion happens only on a successful result; on any other
                                // result, or in onFailure, the logs remain stored for a later
                                // call.
                                DatabaseManager.getInstance().deleteActionLogsBefore(maxId, latestDate);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode) {

                        }
                    });
                }
            }
        }
    }

    private static JSONArray toJsonArray(ArrayList<ActionLog> logs) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for(ActionLog log : logs) {
                JSONObject jsonLog = new JSONObject();
                jsonLog.put("macAddress", log.macAddress);
                // Types other than 1, 2 and 3 leave actionType out of the JSON object, while the
                // other fields are still sent.
                switch (log.actionType) {
                    case 1:
                        jsonLog.put("actionType", "PageView");
                        break;
                    case 3:
                        jsonLog.put("actionType", "Event");
                        break;
                    case 2:
                        jsonLog.put("actionType", "Click");
                        break;
                }
                jsonLog.put("actionName", log.actionName);
                jsonLog.put("actionValue", log.actionValue);
                jsonLog.put("actionTime", log.actionTime);
                jsonLog.put("actionDate", log.actionDate);
                jsonLog.put("versionName", log.versionName);
                jsonLog.put("uuid", log.uuid);
                jsonArray.put(jsonLog);
            }
        } catch (Exception e) {
            jsonArray = null;
        }
        return jsonArray;
    }

    private static int findMaxId(ArrayList<ActionLog> logs) {
        // Starting at 0 means an empty list, or one containing only non-positive ids, yields 0.
        int maxId = 0;
        for(ActionLog log : logs) {
            if(log.actionId > maxId) {
                maxId = log.actionId;
            }
        }
        return maxId;
    }
}
