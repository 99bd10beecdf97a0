// Stand-in for the Display.io SDK's InlinePlacementInterface: a placement whose ads show inside
// the app's layout, each through its container.
package com.calsavex.ads.placements;

import com.calsavex.ads.containers.InlineContainer;

public interface InlinePlacementInterface {
    InlineContainer getContainer(String requestId);
}
