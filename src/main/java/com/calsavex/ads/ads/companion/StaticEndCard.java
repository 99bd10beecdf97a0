/*
 * Plain static-image end card: reads the image source, an https-only click URL and https-only
 * click tracking URLs from JSON, and renders the image scaled to fit and centered inside a link on
 * a black page. centerImage is only stored here, for the blurred subclass's layout.
 */
package com.calsavex.ads.ads.companion;

import androidx.annotation.NonNull;

import com.calsavex.ads.tools.HtmlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticEndCard extends EndCard {

    protected final String staticResource;
    /**
     * Stays empty unless the JSON clickUrl starts with https; an http link, for example, leaves it
     * empty.
     */
    protected String clickUrl = "";
    protected final boolean centerImage;

    public StaticEndCard(@NonNull JSONObject data) {
        this(data, false);
    }

    public StaticEndCard(@NonNull JSONObject data, boolean centerImage) {
        super(data);
        this.centerImage = centerImage;
        // optString yields an empty string when the key is absent, so this constructor never
        // stores null here.
        staticResource = data.optString("StaticResource");

        String clickUrl = data.optString("clickUrl");
        if (clickUrl.startsWith("https")) {
            this.clickUrl = clickUrl;
        }

        JSONArray clickTrackingUrlsJSON = data.optJSONArray("clickTracking");
        if (clickTrackingUrlsJSON != null) {
            for (int i = 0; i < clickTrackingUrlsJSON.length(); i++) {
                // Entries without the https prefix, including missing ones read as empty strings,
                // are dropped.
                String url = clickTrackingUrlsJSON.optString(i);
                if (url != null && url.startsWith("https")) {
                    clickTrackingUrls.add(url);
                }
            }
        }
    }

    @Override
    public String createMarkup() {
        String src = staticResource != null ? staticResource : "";
        String href = clickUrl != null ? clickUrl : "";
        // A source or link that fails its scheme check becomes an empty attribute instead of being
        // escaped.
        String qualifiedSrc = HtmlUtils.isAllowedScheme(src, false) ? HtmlUtils.escapeHtmlAttr(src) : "";
        String qualifiedHref = HtmlUtils.isAllowedScheme(href, true) ? HtmlUtils.escapeHtmlAttr(href) : "";
        // max-height 100vh and max-width 100vw with object-fit contain scale the image to fit the
        // viewport without cropping, and the flex link centers it.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>Advertisement Endcard</title>\n" +
                "    <style>\n" +
                "        * {\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "            box-sizing: border-box;\n" +
                "        }\n" +
                "        html, body {\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "            overflow: hidden;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "        a {\n" +
                "            display: flex;\n" +
                "            justify-content: center;\n" +
                "            align-items: center;\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "        img {\n" +
                "            max-height: 100vh;\n" +
                "            max-width: 100vw;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<a href=\"" + qualifiedHref + "\">\n" +
                "<img src=\"" + qualifiedSrc + "\">\n" +
                "</a>\n" +
                "</body>\n" +
                "</html>\n";
    }


    @Override
    public String getClickUrl() {
        return clickUrl;
    }
}
