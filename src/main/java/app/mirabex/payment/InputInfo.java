/*
 * Parses one input field description: a name plus a params array of key/value entries. Reg, Tips
 * and Hint are taken from that array, and each of the three must end up non-empty.
 */
package app.mirabex.payment;

import com.transsion.mirabex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputInfo extends JsonModel {
    private String name,reg,tips,hint;

    @Override
    protected void parseFields(String path, JSONObject object) throws JSONException {
        name = object.getString("name");
        JSONArray params = object.getJSONArray("params");
        parseParams(params);
    }

    private void parseParams(JSONArray array) throws JSONException {
        for(int i=0;i<array.length();i++){
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("key");
            // Keys are matched case-sensitively. Unknown keys are only logged, and a repeated key
            // keeps its last value.
            switch (key){
                case "Reg":
                    reg = object.getString("value");
                    break;
                case "Tips":
                    tips = object.getString("value");
                    break;
                case "Hint":
                    hint = object.getString("value");
                    break;
                default:
                    LogUtils.LOG.warn(key+" is not handled in SpInfo");
            }
        }
        // These checks run after the loop, so the order of params does not matter. An empty or
        // absent Tips, Reg or Hint throws and fails the whole parse.
        checkString(tips,"Tips");
        checkString(reg,"Reg");
        checkString(hint,"Hint");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"name","params"};
    }

    public String getName() {
        return name;
    }

    public String getHint() {
        return hint;
    }

    public String getReg() {
        return reg;
    }

    public String getTips() {
        return tips;
    }
}
