// Stand-in for the messenger core's TLObject: the base of every request, answer and data holder
// that goes to and comes from the messenger server stand-in (see README).
package org.telegram.tgnet;

public class TLObject {

    public void serializeToStream(SerializedData stream) {
    }

    public void readParams(SerializedData stream, boolean exception) {
    }
}
