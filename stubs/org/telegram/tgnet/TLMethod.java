// Stand-in for the messenger core's TLMethod: a request whose answer has the type R (see README).
package org.telegram.tgnet;

public abstract class TLMethod<R extends TLObject> extends TLObject {
}
