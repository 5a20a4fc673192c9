/*
 * Builds the two request headers PTX checks: x-date with the current GMT time, and Authorization
 * with an HMAC-SHA1 signature of the text "x-date: <date>", keyed with APP_KEY and Base64-encoded.
 * The signed date must be the one sent, so both headers come from one call and one date.
 */
package com.evsafen.ui.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PTX 驗證：HMAC-SHA1 簽章的 x-date 標頭
 */
public class JieConnectPTXTools {

    // PTX's published trial pair; an app puts its own here.
    private static final String APP_ID = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    private static final String APP_KEY = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";

    public static HashMap<String, String> getHeadersMap() {
        // Locale.US keeps day and month names such as Mon and Feb in English whatever the device
        // language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The signed text must match the header line exactly, including the lower-case name
            // and the single space.
            signature = Base64.getEncoder().encodeToString(mac.doFinal(("x-date: " + date).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // A failure here comes from setting up the algorithm, not the network, so it is raised
            // as an unchecked error.
            throw new IllegalStateException(e);
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-date", date);
        headers.put("Authorization", "hmac username=\"" + APP_ID + "\", algorithm=\"hmac-sha1\", headers=\"x-date\", signature=\"" + signature + "\"");
        return headers;
    }
}
