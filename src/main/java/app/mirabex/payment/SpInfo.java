/*
 * Service-provider model. The id, names and logo come from fixed keys, while the URLs, polling
 * round settings, a timeout and a fee ratio arrive as single-key objects in clientParameters.
 * Numeric settings start at Integer.MIN_VALUE so checkInt can detect any that never arrived.
 * Parsing an AddFeeRatio entry also updates the shared FeeConfig singleton.
 */
package app.mirabex.payment;

import com.transsion.zepay.activity.RecyclingImageView;
import com.transsion.mirabex.utils.ImageLoader;
import com.transsion.mirabex.utils.LogUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpInfo extends JsonModel {
    private long id;
    /**
     * The URLs default to empty strings, so checkString fails when clientParameters omits them.
     */
    private String name,paymentUrl="",queryUrl="",logo,alias;
    public int roundStart=Integer.MIN_VALUE,roundInterval=Integer.MIN_VALUE,roundMax=Integer.MIN_VALUE;
    public long payOvertime=Integer.MIN_VALUE;
    public double addFeeRatio=0;


    @Override
    protected void parseFields(String path, JSONObject object) throws JSONException {
        id = object.getLong("id");
        name = object.getString("spName");
        logo = object.getString("spLogo");
        alias = object.getString("spAlias");
        JSONArray clientParams = object.getJSONArray("clientParameters");
        parseClientParameters(clientParams);
    }

    // each entry of clientParameters holds a single key/value pair
    private void parseClientParameters(JSONArray clientParams) throws JSONException {
        for(int i=0;i<clientParams.length();i++){
            JSONObject object = clientParams.getJSONObject(i);
            Iterator<String> it = object.keys();
            // Only the first key the iterator yields is read, so any further keys in the same
            // object are ignored; an empty object makes next() throw.
            String key = it.next();
            switch (key){
                case "paymentUrl":
                    paymentUrl = object.getString(key);
                    break;
                case "queryUrl":
                    queryUrl = object.getString(key);
                    break;
                case "roundStart":
                    roundStart = object.getInt(key);
                    break;
                case "roundInterval":
                    roundInterval = object.getInt(key);
                    break;
                case "roundMax":
                    roundMax = object.getInt(key);
                    break;
                case "payOvertime":
                    payOvertime = object.getLong("payOvertime");
                    break;
                case "AddFeeRatio":
                    addFeeRatio = object.getDouble("AddFeeRatio");
                    LogUtils.LOG.info("AddFeeRatio:"+addFeeRatio);
                    // Every SP that carries AddFeeRatio replaces the global ratio, so with several
                    // SPs the last one parsed wins.
                    FeeConfig.getInstance().setFeeRatio(addFeeRatio);
                    break;
                default:
                    LogUtils.LOG.warn(key + "is not handled in SpInfo");
            }
        }
        // Checked after the loop: a missing paymentUrl, queryUrl or round setting throws, while
        // payOvertime and AddFeeRatio may be absent.
        checkString(paymentUrl,"paymentUrl");
        checkString(queryUrl,"queryUrl");
        checkInt(roundStart,"roundStart");
        checkInt(roundInterval,"roundInterval");
        checkInt(roundMax,"roundMax");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"id","spName","clientParameters","spLogo","spAlias"};
    }

    public long getId() {
        return id;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public int getRoundInterval() {
        return roundInterval;
    }

    public int getRoundMax() {
        return roundMax;
    }

    public int getRoundStart() {
        return roundStart;
    }

    public String getName(){
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void loadLogo(RecyclingImageView view){
        ImageLoader.getInstance().loadImage(view,logo);
    }
}
