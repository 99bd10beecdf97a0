// Stand-in for the messenger core's AnimatedEmojiDrawable: a custom emoji shown through an ImageReceiver (no animation engine); documents come from the media data the app has loaded, else from the server (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnimatedEmojiDrawable extends Drawable {

    private static final Map<Long, TLRPC.Document> documents = new ConcurrentHashMap<>();

    private final TLRPC.Document document;
    private final ImageReceiver imageReceiver = new ImageReceiver();
    private final ArrayList<View> views = new ArrayList<>();

    private AnimatedEmojiDrawable(TLRPC.Document document) {
        this.document = document;
    }

    /** Remembers a loaded emoji document so findDocument can answer for it. */
    public static void putDocument(TLRPC.Document document) {
        if (document != null) {
            documents.put(document.id, document);
        }
    }

    public static class EmojiDocumentFetcher {
        private final int account;

        EmojiDocumentFetcher(int account) {
            this.account = account;
        }

        /** Hands on a loaded emoji document; one not loaded yet is asked of the server (null when it has none). */
        public void fetchDocument(long id, org.telegram.messenger.Utilities.Callback<TLRPC.Document> done) {
            if (documents.containsKey(id)) {
                done.run(documents.get(id));
                return;
            }
            TLRPC.TL_messages_getCustomEmojiDocuments req = new TLRPC.TL_messages_getCustomEmojiDocuments();
            req.document_id.add(id);
            ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> {
                TLRPC.Document document = null;
                if (response instanceof TLRPC.Vector && !((TLRPC.Vector) response).objects.isEmpty()) {
                    putDocument(document = (TLRPC.Document) ((TLRPC.Vector) response).objects.get(0));
                }
                done.run(document);
            });
        }
    }

    public static EmojiDocumentFetcher getDocumentFetcher(int account) {
        return new EmojiDocumentFetcher(account);
    }

    /**
     * The account is ignored: every account shares one static map, filled only by putDocument,
     * make and fetchDocument.
     */
    public static TLRPC.Document findDocument(int account, long documentId) {
        return documents.get(documentId);
    }

    public static AnimatedEmojiDrawable make(int account, int cacheType, TLRPC.Document document) {
        putDocument(document);
        return new AnimatedEmojiDrawable(document);
    }

    public TLRPC.Document getDocument() {
        return document;
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public void addView(View view) {
        views.add(view);
    }

    public void removeView(View view) {
        views.remove(view);
    }

    private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    /** The emoji's character (its alt), filling the bounds. */
    @Override
    public void draw(Canvas canvas) {
        // Unlike the messenger core's drawable, which draws the emoji's image through its
        // ImageReceiver, this stub draws only the first alt text found among the document's
        // attributes.
        String alt = null;
        for (int i = 0; document != null && i < document.attributes.size() && alt == null; i++) alt = document.attributes.get(i).alt;
        if (alt == null || getBounds().isEmpty()) return;
        paint.setTextSize(getBounds().height() * 0.8f);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        canvas.drawText(alt, getBounds().exactCenterX(), getBounds().exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
    }

    /**
     * This is an empty body, so alpha has no effect here, while the messenger core's drawable
     * applies it to what it draws.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
