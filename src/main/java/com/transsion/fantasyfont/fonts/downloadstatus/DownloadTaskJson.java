/*
 * Holds a task's id, status and progress as strings and turns them into a JSON object with the
 * keys "id", "status" and "progress".
 */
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
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", taskId);
            jsonObject.put("status", status);
            jsonObject.put("progress", progress);
            // A null field is passed to put as is, so how it appears in the output depends on the
            // JSON library.
            return  jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only reached when put throws, so callers must handle a null result.
        return  null;
    }

}
