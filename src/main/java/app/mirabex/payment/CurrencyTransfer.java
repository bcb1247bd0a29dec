/*
 * Parses one currency conversion entry into source, target and converter strings; none of them has
 * a getter here.
 */
package app.mirabex.payment;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyTransfer extends JsonModel {
    private String source,target,converter;

    @Override
    protected void parseFields(String path, JSONObject object) throws JSONException {
        source = object.getString("source");
        target = object.getString("target");
        converter = object.getString("converter");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"source", "target", "converter"};
    }
}
