/*
 * Renders a rewarded static end card as an HTML page: the image fills the background, blurred and
 * optionally darkened, beneath a sharp clickable copy. Source and link URLs pass a scheme check
 * and then an escaper suited to each place they land, and centerImage chooses between a
 * full-screen centered link and a fixed-size box.
 */
package com.calsavex.ads.ads.companion;

import androidx.annotation.NonNull;

import com.calsavex.ads.tools.HtmlUtils;

import org.json.JSONObject;

public class BlurredStaticEndCard extends StaticEndCard {

    /**
     * Adds brightness(0.3) to the 20px blur when true; the two-argument constructor passes true.
     */
    public final boolean darkened;

    public BlurredStaticEndCard(@NonNull JSONObject data, boolean centerImage) {
        this(data, centerImage, true);
    }

    public BlurredStaticEndCard(@NonNull JSONObject data, boolean centerImage, boolean darkened) {
        super(data, centerImage);
        this.darkened = darkened;
    }

    /**
     * Without centerImage, the link box is getWidth() by getHeight() pixels (at most 320 by 480
     * through EndCard) and is centered 35% down the page; at aspect ratios of 13/10 or wider it is
     * re-centered at 50% down and 16.67% across, 20% wide and 80% tall, and the image is then
     * sized by height.
     */
    @Override
    public String createMarkup() {
        String src = staticResource != null ? staticResource : "";
        // The closing script clicks the anchor for any click outside it, so a tap anywhere on the
        // page counts as a tap on this link.
        String href = clickUrl != null ? clickUrl : "";
        // The checks run on the raw strings before escaping, with false for the image and true for
        // the link; a rejected value becomes an empty string.
        src = HtmlUtils.isAllowedScheme(src, false) ? src : "";
        href = HtmlUtils.isAllowedScheme(href, true) ? href : "";
        String qualifiedSrc = HtmlUtils.escapeHtmlAttr(src);
        String qualifiedHref = HtmlUtils.escapeHtmlAttr(href);
        // The image also lands inside url("...") in the style block, so it goes through the CSS
        // escaper there rather than the HTML attribute one.
        String cssSrc = HtmlUtils.escapeCssUrl(src);
        // The background layer overhangs every edge by 20px so the soft fringe of the 20px blur
        // stays off screen, and its z-index of 0 keeps it beneath the link at 1.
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
                "        body::before {\n" +
                "            content: '';\n" +
                "            position: absolute;\n" +
                "            top: -20px; left: -20px; right: -20px; bottom: -20px;\n" +
                "            background: url(\"" + cssSrc + "\") center/cover no-repeat;\n" +
                "            filter: " + (darkened ? "blur(20px) brightness(0.3)" : "blur(20px)") + ";\n" +
                "            z-index: 0;\n" +
                "        }\n" +
                "        a {\n" +
                (centerImage ?
                "            position: absolute;\n" +
                "            top: 0;\n" +
                "            left: 0;\n" +
                "            right: 0;\n" +
                "            bottom: 0;\n" +
                "            z-index: 1;\n" +
                "            display: flex;\n" +
                "            justify-content: center;\n" +
                "            align-items: center;\n"
                :
                "            position: absolute;\n" +
                "            top: 35%;\n" +
                "            left: 50%;\n" +
                "            transform: translate(-50%, -50%);\n" +
                "            z-index: 1;\n" +
                "            width: " + getWidth() + "px;\n" +
                "            height: " + getHeight() + "px;\n" +
                "            display: flex;\n" +
                "            justify-content: center;\n" +
                "            align-items: center;\n") +
                "        }\n" +
                (!centerImage ?
                "        @media (min-aspect-ratio: 13/10) {\n" +
                "            a {\n" +
                "                top: 50%;\n" +
                "                left: calc(33.33% / 2);\n" +
                "                width: calc(33.33% * 0.6);\n" +
                "                height: 80%;\n" +
                "            }\n" +
                "            img {\n" +
                "                max-height: 100%;\n" +
                "                width: auto;\n" +
                "            }\n" +
                "        }\n"
                : "") +
                "        img {\n" +
                "            max-width: 100%;\n" +
                "            max-height: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<a href=\"" + qualifiedHref + "\">\n" +
                "<img src=\"" + qualifiedSrc + "\">\n" +
                "</a>\n" +
                "<script>document.addEventListener('click',function(e){if(!e.target.closest('a'))document.querySelector('a').click();});</script>\n" +
                "</body>\n" +
                "</html>\n";
    }
}
