// Stand-in for the Display.io SDK's HtmlEndCard: an end card whose markup is the companion's own HTML.
package com.calsavex.ads.ads.companion;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class HtmlEndCard extends EndCard {
    private final String html;

    public HtmlEndCard(@NonNull JSONObject data) {
        super(data);
        html = data.optString("HTMLResource");
    }

    @Override
    public String createMarkup() {
        return html;
    }
}
