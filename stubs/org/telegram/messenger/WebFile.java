// Stand-in for the messenger core's WebFile: a file that lives at a web address (see README).
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class WebFile extends TLObject {

    public String url;
    public String mime_type;
    public int size;
    public ArrayList<TLRPC.DocumentAttribute> attributes;

    public static WebFile createWithWebDocument(TLRPC.TL_webDocument webDocument) {
        if (webDocument == null) {
            return null;
        }
        WebFile webFile = new WebFile();
        webFile.url = webDocument.url;
        webFile.mime_type = webDocument.mime_type;
        webFile.size = webDocument.size;
        webFile.attributes = webDocument.attributes;
        return webFile;
    }
}
