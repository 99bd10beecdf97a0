// Stand-in for the InMobi SDK's event store: the database its queries read.
package com.inmobi.media;

import android.database.sqlite.SQLiteDatabase;

public class ul {
    /** The open database, or null before it is opened. */
    public SQLiteDatabase d;
}
