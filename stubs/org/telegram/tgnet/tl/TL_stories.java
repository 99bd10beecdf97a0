// Stand-in for the messenger core's TL_stories: a story item and the coordinates of a media area
// on it (see README).
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/**
 * Field holders for a story, its peer and media-area coordinates; unlike the messenger's TL
 * classes, nothing here reads or writes the wire format.
 */
public class TL_stories {

    public static class MediaAreaCoordinates extends TLObject {
        public int flags;
        public double x;
        public double y;
        public double w;
        public double h;
        public double rotation;
        public double radius;
    }

    public static class TL_mediaAreaCoordinates extends MediaAreaCoordinates {
    }

    public static class StoryItem extends TLObject {
        public int flags;
        public int id;
        public int date;
        public String caption;
        public ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        public TLRPC.MessageMedia media;
        public TLRPC.Peer from_id;
        public boolean pinned;
        public boolean isPublic;
        public long dialogId;
    }

    public static class PeerStories extends TLObject {
        public int flags;
        public TLRPC.Peer peer;
        public int max_read_id;
        public ArrayList<StoryItem> stories = new ArrayList<>();
    }

}
