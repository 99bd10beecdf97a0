// Stand-in for androidx.viewbinding.ViewBinding (the androidx.databinding:viewbinding AAR is served by
// Google's Maven repository only, which this build can't reach): the one-method interface that the
// generated view binding classes implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
