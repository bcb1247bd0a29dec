/*
 * Base for JSON-backed models. parseObject records the key path, checks requiredKeys and then
 * calls the subclass's parseFields, which can recurse into nested arrays through parseList.
 * parseJson is the top-level entry point; it turns any JSONException raised anywhere in the tree
 * into a returned message.
 */
package app.mirabex.payment;

import android.text.TextUtils;

import com.transsion.core.AppContext;
import com.transsion.mirabex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {

    // key path of this object inside the parsed document, used in error messages
    private String path = "";

    protected abstract String[] requiredKeys();

    protected abstract void parseFields(String path, JSONObject object) throws JSONException;

    /**
     * Returns an empty string on success and the exception message otherwise; after a failure the
     * model may be only partly filled.
     */
    public String parseJson(String json){
        String err = "";
        try {
            JSONObject object = new JSONObject(json);
            this.parseObject("",object);
        }catch (JSONException e){
            err = e.getMessage();
            if(AppContext.isDebug()) {
                LogUtils.LOG.warn(err);
            }
            e.printStackTrace();
        }
        return err;
    }

    /**
     * Clears the list, then creates one instance per array element with the no-argument
     * constructor and parses it under the path extended by the list name, e.g. "->profiles".
     * Reflection failures are printed and end the loop without throwing.
     */
    public <T> void parseList(JSONObject parent,String listName,ArrayList<T> list,Class<T> clazz) throws JSONException {
        JSONArray array =parent.getJSONArray(listName);
        list.clear();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item= array.getJSONObject(i);
                JsonModel json = (JsonModel) clazz.newInstance();
                json.parseObject(path+"->"+listName,item);
                list.add((T) json);
            }
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
        catch (InstantiationException e){
            e.printStackTrace();
        }
    }

    private void checkKeys(JSONObject object) throws JSONException {
        String[] keys=requiredKeys();
        for(String k:keys){
            if(!object.has(k)) {
                LogUtils.LOG.info(object.toString());
                throw new JSONException("no key: "+path+"->"+k);
            }
        }
    }

    protected void checkString(String s,String key) throws JSONException{
        if(TextUtils.isEmpty(s))
            throw new JSONException("no string key: "+path+"->"+key);
    }
    /**
     * Integer.MIN_VALUE marks a field that was never set, so a real value equal to it is also
     * rejected.
     */
    void checkInt(int value,String key) throws JSONException {
        if(value == Integer.MIN_VALUE)
            throw new JSONException("no int key: "+path+"->"+key);
    }

    void parseObject(String path,JSONObject object) throws JSONException {
        this.path=path;
        checkKeys(object);
        parseFields(path, object);
    }
}
