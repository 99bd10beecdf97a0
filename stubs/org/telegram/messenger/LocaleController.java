// Stand-in for the messenger core's LocaleController: strings come from the app's own resources
// (R.string), looked up by id or by name; plurals are the resources "<key>_<one|few|many|other|...>" (see README).
package org.telegram.messenger;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.icu.text.PluralRules;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A singleton that takes its locale from the app's configuration, lists the languages in
 * R.array.app_languages, and reapplies the language stored under "language" in the global main
 * settings. setLanguage also updates isRTL and the resources' configuration. Strings are found by
 * resource id or by name, and a lookup failure gives "LOC_ERR: " followed by the id or key.
 * Plurals choose their resource by the locale's plural category and pass the count as text in the
 * first format argument.
 */
public class LocaleController {

    public static boolean isRTL = false;

    private static volatile LocaleController instance;

    public Locale currentLocale;
    public LocaleInfo currentLocaleInfo;
    private Locale systemDefaultLocale;

    public static class LocaleInfo {
        public String name;
        public String nameEnglish;
        public String shortName;
        public String pluralLangCode;
        public String baseLangCode;
        public boolean isUnofficial;

        public String getLangCode() {
            return shortName == null ? null : shortName.replace("_", "-");
        }

        /** The language of a code ("ru", "zh-CN"), named in itself and in English. */
        public static LocaleInfo of(String code) {
            Locale locale = Locale.forLanguageTag(code.replace("_", "-"));
            LocaleInfo info = new LocaleInfo();
            info.shortName = code.toLowerCase(Locale.ROOT).replace("-", "_");
            info.pluralLangCode = locale.getLanguage();
            String name = locale.getDisplayName(locale);
            info.name = name.isEmpty() ? code : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            info.nameEnglish = locale.getDisplayName(Locale.ENGLISH);
            return info;
        }
    }

    /** The languages that the app's strings come in (R.array.app_languages), as the language screen lists them. */
    public final ArrayList<LocaleInfo> languages = new ArrayList<>();

    public static LocaleController getInstance() {
        LocaleController local = instance;
        if (local == null) {
            synchronized (LocaleController.class) {
                local = instance;
                if (local == null) {
                    instance = local = new LocaleController();
                }
            }
        }
        return local;
    }

    public LocaleController() {
        Context context = ApplicationLoader.applicationContext;
        systemDefaultLocale = Locale.getDefault();
        currentLocale = context != null ? context.getResources().getConfiguration().getLocales().get(0) : systemDefaultLocale;
        currentLocaleInfo = LocaleInfo.of(currentLocale.getLanguage());
        isRTL = TextUtils.getLayoutDirectionFromLocale(currentLocale) == android.view.View.LAYOUT_DIRECTION_RTL;
        if (context != null) {
            for (String code : context.getResources().getStringArray(R.array.app_languages)) {
                languages.add(LocaleInfo.of(code));
            }
            // The language that the user picked, kept for each start.
            String picked = MessagesController.getGlobalMainSettings().getString("language", null);
            if (picked != null) {
                setLanguage(LocaleInfo.of(picked));
            }
        }
    }

    /** Makes the language the app's (its strings where the app holds them, its formats) and keeps it for the next start. */
    public void applyLanguage(LocaleInfo info) {
        MessagesController.getGlobalMainSettings().edit().putString("language", info.shortName).apply();
        setLanguage(info);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.reloadInterface);
    }

    private void setLanguage(LocaleInfo info) {
        currentLocaleInfo = info;
        currentLocale = Locale.forLanguageTag(info.getLangCode());
        isRTL = TextUtils.getLayoutDirectionFromLocale(currentLocale) == android.view.View.LAYOUT_DIRECTION_RTL;
        Resources res = resources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(currentLocale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public Locale getSystemDefaultLocale() {
        return systemDefaultLocale;
    }

    public static String getLocaleStringIso639() {
        Locale locale = getInstance().currentLocale;
        if (locale == null) {
            return "en";
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        if (language.isEmpty() && country.isEmpty()) {
            return "en";
        }
        StringBuilder result = new StringBuilder(11);
        result.append(language);
        if (!country.isEmpty() || !variant.isEmpty()) {
            result.append('-');
        }
        result.append(country);
        if (!variant.isEmpty()) {
            result.append('_');
        }
        result.append(variant);
        return result.toString();
    }

    private static Resources resources() {
        return ApplicationLoader.applicationContext.getResources();
    }

    private static int idOf(String key) {
        Context context = ApplicationLoader.applicationContext;
        return key == null ? 0 : context.getResources().getIdentifier(key, "string", context.getPackageName());
    }

    public static String getString(int res) {
        try {
            return resources().getString(res);
        } catch (Exception e) {
            FileLog.e(e);
            return "LOC_ERR: " + res;
        }
    }

    public static String getString(String key) {
        int res = idOf(key);
        return res != 0 ? getString(res) : "LOC_ERR: " + key;
    }

    // The app has one set of strings, so the "internal" (untranslated) ones are the same.
    public static String getInternalString(int res) {
        return getString(res);
    }

    public static String formatString(int res, Object... args) {
        try {
            return String.format(getInstance().currentLocale, resources().getString(res), args);
        } catch (Exception e) {
            FileLog.e(e);
            return "LOC_ERR: " + res;
        }
    }

    /** The resource's text formatted; the key names the same string (for the string packs this app doesn't have). */
    public static String formatString(String key, int res, Object... args) {
        return formatString(res, args);
    }

    public static String formatStringInternal(int res, Object... args) {
        return formatString(res, args);
    }

    private static String pluralCategory(int count) {
        try {
            return PluralRules.forLocale(getInstance().currentLocale).select(count);
        } catch (Throwable e) {
            return count == 1 ? "one" : "other";
        }
    }

    // "<key>_<category>", else "<key>_other", else "<key>" itself.
    private static int pluralId(String key, int count) {
        // For a count of 3 in Russian the category is "few", so "key_few" is tried first. If the
        // plural rules throw, only 1 maps to "one" and every other count to "other".
        int res = idOf(key + "_" + pluralCategory(count));
        if (res == 0) {
            res = idOf(key + "_other");
        }
        if (res == 0) {
            res = idOf(key);
        }
        return res;
    }

    private static String formatPlural(String key, int count, String countText, Object... args) {
        int res = pluralId(key, count);
        if (res == 0) {
            return "LOC_ERR: " + key;
        }
        Object[] all = new Object[args.length + 1];
        all[0] = countText;
        System.arraycopy(args, 0, all, 1, args.length);
        try {
            // Every %d and %1$d becomes %1$s because the count is passed as text, so a grouped
            // count such as "1,234" from formatPluralStringComma fits the same slot.
            return String.format(getInstance().currentLocale, resources().getString(res).replace("%d", "%1$s").replace("%1$d", "%1$s"), all);
        } catch (Exception e) {
            FileLog.e(e);
            return "LOC_ERR: " + key;
        }
    }

    public static String formatPluralString(String key, int plural, Object... args) {
        return formatPlural(key, plural, String.valueOf(plural), args);
    }

    public static String formatPluralStringComma(String key, int plural, char symbol) {
        String countText = String.format(Locale.US, "%,d", plural).replace(',', symbol);
        return formatPlural(key, plural, countText);
    }

    private static String keyOf(int res) {
        return resources().getResourceEntryName(res);
    }

    public static String formatPluralStringInternal(int res, int plural, Object... args) {
        return formatPluralString(keyOf(res), plural, args);
    }

    public static String getInternalPluralString(int res, int plural) {
        int id = pluralId(keyOf(res), plural);
        return id != 0 ? getString(id) : getString(res);
    }

    // A date and time: the time alone for today, else the date with the time.
    public static String formatDateTime(long date, boolean useToday) {
        Context context = ApplicationLoader.applicationContext;
        Locale locale = getInstance().currentLocale;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(date * 1000);
        String time = DateFormat.getTimeFormat(context).format(then.getTime());
        if (useToday && now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            int day = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
            if (day == 0) {
                return time;
            }
        }
        String day = DateFormat.format(DateFormat.getBestDateTimePattern(locale, now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? "d MMM" : "d MMM yyyy"), then).toString();
        return day + ", " + time;
    }
}
