/*
 * Country model: JsonModel first checks the required keys, then parseFields reads the strings and
 * splits the mcc list for supportsMcc. PaymentConfig fills allSps through addSp. setSelectedSps
 * and setSelectedIndex hold a chosen subset, and nextSp reads from that subset.
 */
package app.mirabex.payment;

import android.text.TextUtils;

import com.transsion.zepay.activity.RecyclingImageView;
import com.transsion.mirabex.utils.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Country extends JsonModel {
    private String countryCode,iconUrl,areaCode,nameEn,nameLocal;
    private String[] mccs;

    private ArrayList<SpInfo> allSps = new ArrayList<>();
    private ArrayList<SpInfo> selectedSps = new ArrayList<>();
    private int selectedIndex = 0;


    @Override
    protected void parseFields(String path, JSONObject object) throws JSONException {
        countryCode = object.getString("countryCode");
        iconUrl = object.getString("iconUrl");
        areaCode = object.getString("areaCode");
        nameEn = object.getString("nameEn");
        nameLocal = object.getString("nameLocal");
        String mcc = object.getString("mcc");
        // A value such as "1,2" yields {"1","2"}; spaces are kept, so supportsMcc needs an exact
        // match.
        mccs = mcc.split(",");
    }

    @Override
    protected String[] requiredKeys() {
        return new String[]{"countryCode", "iconUrl", "mcc", "areaCode", "nameEn", "nameLocal"};
    }

    public boolean supportsMcc(String mcc){
        for(String m:mccs){
            if(m.equals(mcc)) return true;
        }
        return false;
    }

    void addSp(SpInfo sp){
        allSps.add(sp);
    }

    /**
     * Reads the SP at selectedIndex without advancing it, or returns null when nothing is
     * selected. An index at or past the end is first reset to zero, so index 3 over two selections
     * returns the first.
     */
    public SpInfo nextSp(){
        if(selectedSps.size()==0) return null;
        if(selectedIndex>=selectedSps.size())
            selectedIndex = 0;
        return selectedSps.get(selectedIndex);
    }

    /**
     * Copies the elements into the selection list; the index is left unchanged, and nextSp resets
     * it if it is out of range.
     */
    public void setSelectedSps(ArrayList<SpInfo> sps){
        selectedSps.clear();
        selectedSps.addAll(sps);
    }

    public ArrayList<SpInfo> getSelectedSps() {
        return selectedSps;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Uses the English name when the local name is null or empty.
     */
    public String getName(){
        return TextUtils.isEmpty(nameLocal) ? nameEn :nameLocal;
    }

    public ArrayList<SpInfo> getAllSps() {
        return allSps;
    }

    public void loadIcon(RecyclingImageView view){
        ImageLoader.getInstance().loadImage(view,iconUrl);
    }
}
