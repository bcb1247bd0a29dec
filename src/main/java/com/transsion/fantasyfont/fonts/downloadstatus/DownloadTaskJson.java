package com.transsion.fantasyfont.fonts.downloadstatus;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTaskJson {
    private String taskId;
    private String status;
    private String progress;

    public DownloadTaskJson(String taskId,String status,String progress){
        this.taskId=taskId;
        this.status=status;
        this.progress=progress;
    }

    public String toJson(){
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("id", taskId);
            mJsonObject.put("status", status);
            mJsonObject.put("progress", progress);
            return  mJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when a put throws JSONException, so callers must handle a null result.
        return  null;
    }

}
