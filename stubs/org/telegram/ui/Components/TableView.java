// Stand-in for the messenger core's TableView: a bordered two-column table of title and value rows (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

public class TableView extends TableLayout {

    private final Theme.ResourcesProvider resourcesProvider;

    public TableView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setStretchAllColumns(true);
        setBackground(Theme.createRoundRectDrawable((int) (8 * context.getResources().getDisplayMetrics().density), Theme.getColor(Theme.key_table_border, resourcesProvider) & 0x20ffffff));
    }

    public TableRow addRow(CharSequence title, CharSequence value) {
        TableRow row = new TableRow(getContext());
        row.addView(cell(title, Theme.key_windowBackgroundWhiteBlackText));
        row.addView(cell(value, Theme.key_windowBackgroundWhiteGrayText));
        addView(row);
        return row;
    }

    private TextView cell(CharSequence text, int colorKey) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Theme.getColor(colorKey, resourcesProvider));
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        return textView;
    }
}
