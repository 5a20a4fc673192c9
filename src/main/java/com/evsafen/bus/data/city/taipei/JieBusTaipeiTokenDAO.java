/*
 * Obtains a request-verification token by fetching the Taipei bus portal's home page and scraping
 * a hidden form field. The token is cached in a public static field and handed to callers through
 * getToken's response.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.HashMap;

public class JieBusTaipeiTokenDAO {

    public static String token = "";

    public static void getToken(final JieResponse response) {
        // An empty token means none has been fetched yet. Once set, it is reused for the rest of
        // the process and never refreshed here. A failed fetch leaves it empty, so the next call
        // tries again.
        if (token.equals("")) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.101 Safari/537.36");
            JieHttpClient.get("https://ebus.gov.taipei", headers, new JieResponse() {
                @Override
                public void onSuccess(Object object, JiePassObject passObject) {
                    try {
                        // Takes the text between the hidden input's value=" prefix and the next
                        // quote. The page is requested with a desktop-browser User-Agent header.
                        token = JieStringTools.substringAfterFromTo(object.toString(), "__RequestVerificationToken\" type=\"hidden\" value=\"", "\"");
                        JiePrint.print("token received");
                        response.onSuccess(token);
                    }catch (Exception e) {
                        getTokenFailure(e.getLocalizedMessage(), response);
                    }
                }

                @Override
                public void onFailure(String message, JiePassObject passObject) {
                    getTokenFailure(message, response);
                }
            });
        }else {
            response.onSuccess(token);
        }
    }

    private static void getTokenFailure(String message, JieResponse response) {
        JiePrint.print("無法取得連線：" + message);
        response.onFailure("無法取得連線");
    }

}
