/*
 * Product description parsed from the cpInfo object: a logo URL, a product name and a
 * comma-separated country list split into an array. Only the name and logo loading are exposed.
 */
package app.mirabex.payment;

import com.transsion.zepay.activity.RecyclingImageView;
import com.transsion.mirabex.utils.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo extends JsonModel {
    private String logoUrl,productName;
    private String[] countries;

    @Override
    protected void parseFields(String path, JSONObject object) throws JSONException {
        logoUrl = object.getString("logoUrl");
        productName = object.getString("productName");
        String countryList = object.getString("country");
        // Commas are the only separator, and an empty string yields one empty element.
        countries = countryList.split(",");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"logoUrl", "productName", "country"};
    }

    public void loadLogo(RecyclingImageView view){
        ImageLoader.getInstance().loadImage(view,logoUrl);
    }

    public String getProductName(){
        return productName;
    }
}
