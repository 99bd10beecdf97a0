// Stand-in for the messenger core's SlideIntChooseView: a slider over a list of values with the chosen value's label (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class SlideIntChooseView extends FrameLayout {

    private final SeekBar seekBar;
    private final TextView valueView;
    private Options options;
    private int value;
    private Utilities.Callback<Integer> onChanged;
    private Utilities.Callback<Integer> onStopped;

    public SlideIntChooseView(Context context) {
        this(context, null);
    }

    public SlideIntChooseView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        addView(valueView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));
        seekBar = new SeekBar(context);
        addView(seekBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 38, Gravity.TOP, 6, 30, 6, 8));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser || options == null) {
                    return;
                }
                int index = Math.min(options.values.length - 1, progress * options.step);
                int newValue = options.values[index];
                if (newValue != value) {
                    value = newValue;
                    updateLabel();
                    if (onChanged != null) {
                        onChanged.run(value);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (onStopped != null) {
                    onStopped.run(value);
                }
            }
        });
    }

    public void set(int value, Options options, Utilities.Callback<Integer> onChanged) {
        this.value = value;
        this.options = options;
        this.onChanged = onChanged;
        seekBar.setMax(Math.max(0, (options.values.length - 1) / Math.max(1, options.step)));
        int index = 0;
        for (int i = 0; i < options.values.length; i++) {
            if (Math.abs(options.values[i] - value) < Math.abs(options.values[index] - value)) {
                index = i;
            }
        }
        seekBar.setProgress(index / Math.max(1, options.step));
        updateLabel();
    }

    public void setOnStoppedCallback(Utilities.Callback<Integer> onStopped) {
        this.onStopped = onStopped;
    }

    private void updateLabel() {
        if (options == null) {
            return;
        }
        int index = 0;
        for (int i = 0; i < options.values.length; i++) {
            if (options.values[i] == value) {
                index = i;
            }
        }
        valueView.setText(options.toString == null ? String.valueOf(value) : options.toString.run(index, value));
    }

    /** What the slider chooses from: the values in order, the index step of one slider move, and each value's label. */
    public static class Options {
        public int style;
        public int[] values;
        public int step;
        public Utilities.Callback2Return<Integer, Integer, String> toString;

        public static Options make(int style, int[] values, int step, Utilities.Callback2Return<Integer, Integer, String> toString) {
            Options options = new Options();
            options.style = style;
            options.values = values;
            options.step = Math.max(1, step);
            options.toString = toString;
            return options;
        }
    }
}
