/*
 * Parses a payment method: a medium string, an optional list of target strings and a required list
 * of input descriptions parsed as InputInfo models.
 */
package app.mirabex.payment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod extends JsonModel {
    private String paymentMedium;
    private ArrayList<String> targets = new ArrayList<>();
    private ArrayList<InputInfo> inputInfos = new ArrayList<>();

    @Override
    protected void parseFields(String path, JSONObject object) throws JSONException {
        paymentMedium = object.getString("paymentMedium");
        // target is optional, so it is read only when present. Its entries are appended to the
        // existing list rather than replacing it.
        if(object.has("target")){
            JSONArray targetArray = object.getJSONArray("target");
            for(int i=0;i<targetArray.length();i++){
                targets.add(targetArray.getString(i));
            }
        }
        parseList(object,"inputInfo",inputInfos,InputInfo.class);
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"paymentMedium", "inputInfo"};
    }

    public ArrayList<InputInfo> getInputInfos() {
        return inputInfos;
    }
}
