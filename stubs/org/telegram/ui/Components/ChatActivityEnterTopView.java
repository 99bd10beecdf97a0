// Stand-in for the messenger core's ChatActivityEnterTopView: the strip above the compose bar (reply or edit preview) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ChatActivityEnterTopView extends FrameLayout {

    private View replyView;
    private View editView;
    private boolean editMode;

    public ChatActivityEnterTopView(Context context) {
        super(context);
    }

    public void addReplyView(View view, LayoutParams params) {
        replyView = view;
        addView(view, params);
    }

    public void addEditView(View view, LayoutParams params) {
        editView = view;
        view.setVisibility(GONE);
        addView(view, params);
    }

    public View getReplyView() {
        return replyView;
    }

    public View getEditView() {
        return editView;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (replyView != null) {
            replyView.setVisibility(editMode ? GONE : VISIBLE);
        }
        if (editView != null) {
            editView.setVisibility(editMode ? VISIBLE : GONE);
        }
    }

    public boolean isEditMode() {
        return editMode;
    }
}
