// Stand-in for the Display.io SDK's IFrameEndCard: an end card that frames the companion's page.
package com.calsavex.ads.ads.companion;

import androidx.annotation.NonNull;

import com.calsavex.ads.tools.HtmlUtils;

import org.json.JSONObject;

public class IFrameEndCard extends EndCard {
    private final String src;

    public IFrameEndCard(@NonNull JSONObject data) {
        super(data);
        src = data.optString("IFrameResource");
    }

    @Override
    public String createMarkup() {
        String qualifiedSrc = HtmlUtils.isAllowedScheme(src, false) ? HtmlUtils.escapeHtmlAttr(src) : "";
        return "<!DOCTYPE html>\n<html><body style=\"margin:0\">"
                + "<iframe src=\"" + qualifiedSrc + "\" style=\"border:0;width:100%;height:100%\"></iframe>"
                + "</body></html>\n";
    }
}
