// Stand-in for the InMobi SDK's ad load source: the ad request's parameters.
package com.inmobi.media;

import java.util.Map;

public class s1 {
    /** The request's parameters. */
    public Map<String, Object> b;
}
