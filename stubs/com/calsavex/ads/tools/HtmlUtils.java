// Stand-in for the Display.io SDK's HtmlUtils: the checks and escaping that its end card markup
// needs for the URLs it puts into attributes and CSS.
package com.calsavex.ads.tools;

import java.util.Locale;

public final class HtmlUtils {
    private HtmlUtils() {
    }

    /**
     * Whether a URL may go into the markup: https always, http too for a link; an empty value is
     * allowed (it renders as nothing). Script and data URLs are refused.
     */
    public static boolean isAllowedScheme(String url, boolean isLink) {
        if (url == null || url.isEmpty()) {
            return true;
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || (isLink && lower.startsWith("http://"));
    }

    /** Escapes a value for a double- or single-quoted HTML attribute. */
    public static String escapeHtmlAttr(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Escapes a value for a double-quoted CSS url("..."): quotes, backslashes, line ends, parentheses. */
    public static String escapeCssUrl(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\'' || c == '\\' || c == '(' || c == ')' || c == '\n' || c == '\r' || c == '<' || c == '>') {
                out.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
