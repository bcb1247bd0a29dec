/*
 * Currency entry of a profile, holding a currency code and its min and max bounds, all as strings.
 */
package app.mirabex.payment;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyInfo extends JsonModel {
    private String currency,min,max;

    @Override
    protected void parseFields(String path,JSONObject object) throws JSONException {
        currency = object.getString("currency");
        // The bounds stay as text; getString also turns a numeric JSON value into its text.
        min = object.getString("min");
        max = object.getString("max");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"currency", "min", "max"};
    }

    public String getCurrency() {
        return currency;
    }

    public String getMax() {
        return max;
    }

    public String getMin() {
        return min;
    }
}
