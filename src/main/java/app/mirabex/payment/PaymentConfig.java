/*
 * Top-level configuration model. It parses profiles, SPs, countries and the cpInfo product, drops
 * countries that no profile names, and links each remaining country to the SPs its profiles
 * reference. The find methods scan the parsed lists in order and return the first match, or null.
 */
package app.mirabex.payment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfig extends JsonModel {
    ArrayList<Country> countries = new ArrayList<>();
    ArrayList<SpInfo> sps = new ArrayList<>();
    ArrayList<PaymentProfile> profiles = new ArrayList<>();
    ProductInfo cpInfo=new ProductInfo();

    @Override
    protected void parseFields(String path, JSONObject object) throws JSONException {

        ArrayList<PaymentProfile> testProfiles = new ArrayList<>();
        // Profiles are first parsed into a scratch list. If that array is empty, the method
        // returns before any other list or cpInfo is touched, so those keep their previous
        // contents.
        parseList(object,"profiles",testProfiles,PaymentProfile.class);
        if(testProfiles.size()==0) return;

        parseList(object,"supportedSp",sps,SpInfo.class);
        parseList(object,"supportedCountries",countries,Country.class);
        // Profiles are parsed again into the kept list, after sps and countries, so the linking
        // below can look those up.
        parseList(object,"profiles",profiles,PaymentProfile.class);

        // cpInfo is parsed with the fixed path "cpInfo", not one derived from this object's path.
        cpInfo.parseObject("cpInfo",object.getJSONObject("cpInfo"));

        // drop countries that no profile refers to
        for(int i=countries.size()-1;i>=0;i--){
            boolean referenced = false;
            for(PaymentProfile p:profiles){
                if(p.getCountryCode().equals(countries.get(i).getCountryCode())){
                    referenced = true;
                }
            }
            if(!referenced) countries.remove(i);
        }

        // Adds one SP per profile, so a country with several profiles lists several SPs. A null
        // from findSp is added as is; a profile whose country is not supported adds none.
        for(PaymentProfile profile:profiles){
            Country c = findCountryByCode(profile.getCountryCode());
            if(c!=null) c.addSp(findSp(profile.getSpId()));
        }


    }

    @Override
    protected final String[] requiredKeys() {
        return new String[]{"supportedSp","supportedCountries","cpInfo","profiles"};
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public ArrayList<PaymentProfile> getProfiles() {
        return profiles;
    }

    public ArrayList<SpInfo> getSps() {
        return sps;
    }

    public Country findCountry(String mcc){
        for(Country c:countries){
            if(c.supportsMcc(mcc)) return c;
        }
        return null;
    }

    public Country findCountryByCode(String countryCode){
        for(Country c:countries){
            if(c.getCountryCode().equals(countryCode)) return c;
        }
        return null;
    }

    public SpInfo findSp(long spId){
        for(SpInfo sp:sps){
            if(sp.getId()==spId) return sp;
        }
        return null;
    }

    public PaymentProfile findProfile(String countryCode,long spId){
        for(PaymentProfile p:profiles){
            if(p.getCountryCode().equals(countryCode)&&p.getSpId()==spId)
                return p;
        }
        return null;
    }

    public ProductInfo getCpInfo() {
        return cpInfo;
    }
}
