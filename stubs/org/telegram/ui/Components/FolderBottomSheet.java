// Stand-in for the messenger core's FolderBottomSheet, in the forms the fork opens it for a shared to-do folder: the folder's name and a button that joins it by its invite link (ToDoHelper.redeemInvite) or, with no link, leaves it (ToDoHelper.removeFolder) (see README).
package org.telegram.ui.Components;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaLix.fork.utils.Callbacks;
import com.dalsaLix.storage.domain.model.todo.ToDoFolder;

import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public class FolderBottomSheet extends BottomSheet {

    /** slug, invite and updates name a chat folder's link; for a to-do folder, slug is the invite link's id (empty when the sheet leaves it). */
    public FolderBottomSheet(BaseFragment fragment, String slug, Object invite, Object updates, ToDoFolder folder, Callbacks.Callback callback) {
        super(fragment.getParentActivity(), false, fragment.getResourceProvider());
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(folder.getName());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        column.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 20, 16, 16));
        boolean join = !TextUtils.isEmpty(slug);
        TextView action = new TextView(getContext());
        action.setText(join ? R.string.common_add : R.string.common_leave);
        action.setGravity(Gravity.CENTER);
        action.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        action.setTextColor(Theme.getColor(join ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_text_RedBold, resourcesProvider));
        action.setOnClickListener(v -> {
            dismiss();
            Callbacks.Callback onDone = () -> {
                if (callback != null) {
                    callback.invoke();
                }
            };
            Callbacks.Callback1<String> onError = message -> Toast.makeText(fragment.getParentActivity(), message, Toast.LENGTH_SHORT).show();
            // The fork's helper is looked up by name, as the core is built without the fork's code.
            try {
                Class<?> helper = Class.forName("com.dalsaLix.utils.helper.ToDoHelper");
                if (join) {
                    helper.getMethod("redeemInvite", String.class, ToDoFolder.class, Callbacks.Callback.class, Callbacks.Callback1.class)
                            .invoke(null, slug, folder, onDone, onError);
                } else {
                    helper.getMethod("removeFolder", ToDoFolder.class, Callbacks.Callback.class, Callbacks.Callback1.class)
                            .invoke(null, folder, onDone, onError);
                }
            } catch (ReflectiveOperationException e) {
                onError.invoke(e.toString());
            }
        });
        column.addView(action, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 16, 0, 16, 16));
        setCustomView(column);
    }
}
