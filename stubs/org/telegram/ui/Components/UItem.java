// Stand-in for the messenger core's UItem: one row of a UniversalAdapter list (header, shadow text, space, custom view, profile, loading placeholder or a factory's cell) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils;

import java.util.HashMap;
import java.util.Objects;

public class UItem extends AdapterWithDiffUtils.Item {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_SHADOW = 1;
    public static final int VIEW_TYPE_SPACE = 2;
    public static final int VIEW_TYPE_CUSTOM = 3;
    public static final int VIEW_TYPE_PROFILE_CELL = 4;
    public static final int VIEW_TYPE_FLICKER = 5;
    public static final int VIEW_TYPE_FACTORY = 100;

    public int id;
    public CharSequence text;
    public CharSequence subtext;
    public boolean checked;
    public boolean enabled = true;
    public int intValue;
    public int spanCount = -1;
    public View view;
    public Object object;
    public Object object2;
    /** Runs after the adapter has bound the row's view. */
    public Utilities.Callback<View> bind;
    boolean whiteSection;

    public UItem(int viewType, boolean selectable) {
        super(viewType, selectable);
    }

    public static UItem asHeader(CharSequence text) {
        UItem item = new UItem(VIEW_TYPE_HEADER, false);
        item.text = text;
        return item;
    }

    public static UItem asShadow(CharSequence text) {
        UItem item = new UItem(VIEW_TYPE_SHADOW, false);
        item.text = text;
        return item;
    }

    public static UItem asSpace(int height) {
        UItem item = new UItem(VIEW_TYPE_SPACE, false);
        item.intValue = height;
        return item;
    }

    public static UItem asCustom(View view) {
        UItem item = new UItem(VIEW_TYPE_CUSTOM, false);
        item.view = view;
        return item;
    }

    /** A custom view of a fixed height in dp; it takes clicks. */
    public static UItem asCustom(View view, int height) {
        UItem item = new UItem(VIEW_TYPE_CUSTOM, true);
        item.view = view;
        item.intValue = height;
        return item;
    }

    public static UItem asProfileCell(Object object) {
        UItem item = new UItem(VIEW_TYPE_PROFILE_CELL, true);
        item.object = object;
        return item;
    }

    public static UItem asFlicker(int id, int type) {
        UItem item = new UItem(VIEW_TYPE_FLICKER, false);
        item.id = id;
        item.intValue = type;
        return item;
    }

    public static <F extends UItemFactory<?>> UItem ofFactory(Class<F> factoryClass) {
        UItemFactory<?> factory = UItemFactory.get(factoryClass);
        UItem item = new UItem(factory.viewType, true);
        item.object2 = null;
        return item;
    }

    public UItem setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public UItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public UItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public boolean isSameItem(AdapterWithDiffUtils.Item other) {
        if (!(other instanceof UItem) || other.viewType != viewType) {
            return false;
        }
        UItem item = (UItem) other;
        UItemFactory<?> factory = UItemFactory.byViewType(viewType);
        if (factory != null) {
            return factory.equals(this, item);
        }
        if (viewType == VIEW_TYPE_CUSTOM) {
            return view == item.view;
        }
        return id == item.id && Objects.equals(object, item.object) && (viewType != VIEW_TYPE_HEADER && viewType != VIEW_TYPE_SHADOW || Objects.equals(String.valueOf(text), String.valueOf(item.text)));
    }

    @Override
    public boolean isSameContent(AdapterWithDiffUtils.Item other) {
        if (!isSameItem(other)) {
            return false;
        }
        UItem item = (UItem) other;
        UItemFactory<?> factory = UItemFactory.byViewType(viewType);
        if (factory != null) {
            return factory.contentsEquals(this, item);
        }
        return checked == item.checked && intValue == item.intValue && Objects.equals(String.valueOf(text), String.valueOf(item.text))
                && Objects.equals(String.valueOf(subtext), String.valueOf(item.subtext)) && bind == null && item.bind == null;
    }

    /** Makes and binds the rows of one kind; each factory registers itself with setup. */
    public abstract static class UItemFactory<V extends View> {
        private static final HashMap<Class<?>, UItemFactory<?>> factories = new HashMap<>();
        private static final HashMap<Integer, UItemFactory<?>> byType = new HashMap<>();
        private static int lastViewType = VIEW_TYPE_FACTORY;

        public final int viewType;

        public UItemFactory() {
            viewType = ++lastViewType;
        }

        public static void setup(UItemFactory<?> factory) {
            factories.put(factory.getClass(), factory);
            byType.put(factory.viewType, factory);
        }

        static UItemFactory<?> get(Class<?> factoryClass) {
            UItemFactory<?> factory = factories.get(factoryClass);
            if (factory == null) {
                try {
                    Class.forName(factoryClass.getName(), true, factoryClass.getClassLoader());
                    factory = factories.get(factoryClass);
                    if (factory == null) {
                        factory = (UItemFactory<?>) factoryClass.getDeclaredConstructor().newInstance();
                        setup(factory);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return factory;
        }

        static UItemFactory<?> byViewType(int viewType) {
            return byType.get(viewType);
        }

        public abstract V createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider);

        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
        }

        public boolean isClickable() {
            return true;
        }

        public boolean equals(UItem a, UItem b) {
            return a.id == b.id && Objects.equals(a.object, b.object);
        }

        public boolean contentsEquals(UItem a, UItem b) {
            return equals(a, b);
        }
    }
}
