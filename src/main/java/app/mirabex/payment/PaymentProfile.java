/*
 * Profile that ties a country code to an SP id and carries id, version and digest metadata. It
 * also holds nested lists of currency limits, currency conversions and payment methods, each
 * filled through parseList. PaymentConfig matches profiles to countries and SPs using countryCode
 * and spId.
 */
package app.mirabex.payment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProfile extends JsonModel {
    private long id, version, spId;
    private String countryCode, supportSdk, digest;

    private ArrayList<CurrencyInfo> currencyInfos = new ArrayList<>();
    private ArrayList<CurrencyTransfer> currencyTransfers = new ArrayList<>();
    private ArrayList<PaymentMethod> paymentsInfos = new ArrayList<>();

    @Override
    protected void parseFields(String path, JSONObject object) throws JSONException {

        // getLong accepts a number or a numeric string and throws on anything else, which fails
        // the whole configuration parse.
        id = object.getLong("id");
        version = object.getLong("version");
        spId = object.getLong("spId");
        countryCode = object.getString("countryCode");
        supportSdk = object.getString("supportSdk");
        digest = object.getString("digest");

        parseList(object, "currencyInfo", currencyInfos, CurrencyInfo.class);
        parseList(object, "currencyTransfer", currencyTransfers, CurrencyTransfer.class);
        parseList(object, "paymentsInfo", paymentsInfos, PaymentMethod.class);
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"id", "version", "spId", "countryCode", "supportSdk", "digest", "currencyInfo", "currencyTransfer", "paymentsInfo"};
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getSpId() {
        return spId;
    }

    public long getId() {
        return id;
    }

    public String getDigest() {
        return digest;
    }

    public ArrayList<PaymentMethod> getPaymentMethods(){
        return paymentsInfos;
    }

    /**
     * Returns the first entry whose currency exactly equals the argument, or null if none does.
     */
    public CurrencyInfo getCurrencyInfo(String currency){
        for(CurrencyInfo ci:currencyInfos){
            if(ci.getCurrency().equals(currency))
                return  ci;
        }
        return null;
    }
}
