/*
 * Builds gateway endpoint URLs by joining a base URL, chosen by the static useTest flag, with
 * fixed API paths.
 */
package app.mirabex.payment;

public class ApiUrls {
    public static boolean useTest = false;

    private static String baseUrl() {
        return useTest ? "https://api-pre.payments.example/gateway/" : "https://api.payments.example/gateway/";
    }

    public static String profilesUrl() {
        return baseUrl() + "api/v1/profiles";
    }

    public static String keysUrl() {
        return baseUrl() + "api/v1/keys";
    }

    public static String adsUrl() {
        // Returns a format pattern; callers fill in its %s and %d.
        return baseUrl() + "api/v1/ads/%s/%d";
    }
}
