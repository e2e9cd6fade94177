/*
 * Provides a clickable view that pops up a list of language names, plus static helpers that switch
 * the app locale. Clicking the view shows a popup built from the current language list; picking an
 * entry updates the selection and calls the listener. applySelectedLanguage sets the default
 * Locale, updates the resource configuration, saves the tag under "app_locale" in the "prefs" file
 * and recreates the activity. applyLocaleFromPrefs reapplies that saved tag. setupLanguageSelector
 * ties these together: it restores the saved selection and installs a listener that saves and
 * applies each pick. Each item's locale code is derived from its display name.
 */
package com.android.bthsrv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belrorel.lib.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageSelectorView extends LinearLayout {

	static Logger log = LoggerFactory.getLogger(LanguageSelectorView.class);

    /**
     * Popup positions index straight into this list, so it must be set before the view is clicked;
     * showLanguageMenu iterates it without a null check.
     */
    private List<LanguageItem> languages;
    private LanguageItem selectedItem;
    private OnLanguageSelectedListener onLanguageSelectedListener;

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(LanguageItem language);
    }

    /**
     * Immutable entry whose locale code is fixed at construction from the display name.
     */
    public static class LanguageItem {
        public final String name; // e.g., "English (US)"
        public final String flagAssetFile; // e.g., "United States of America(USA).png"
        public final String localeCode;

        public LanguageItem(String name, String flagAssetFile) {
            this.name = name;
            this.flagAssetFile = flagAssetFile;
            // The name must match a case in getLocaleCodeFromName exactly, including script and
            // accents, or the item silently gets "en-US".
            this.localeCode = getLocaleCodeFromName(name);
        }
    }

    /**
     * Returns the shared Arrays.asList instance, so callers cannot add or remove entries; doing so
     * throws UnsupportedOperationException.
     */
    public static List<LanguageItem> getDefaultLanguages() {
        return DEFAULT_LANGUAGES;
    }
    /**
     * Both Chinese entries share a flag and the code "zh", so a saved "zh" restores the simplified
     * entry, which comes first.
     */
    private static final List<LanguageItem> DEFAULT_LANGUAGES = Arrays.asList(
        new LanguageItem("English (US)", "United States of America(USA).png"),
        new LanguageItem("العربية", "Saudi Arabia.png"),
        new LanguageItem("català", "Catalonia.png"),
        new LanguageItem("简体中文", "China.png"),
        new LanguageItem("繁體中文", "China.png"),
        new LanguageItem("Français", "France.png"),
        new LanguageItem("Deutsch", "Germany.png"),
        new LanguageItem("ελληνικά", "Greece.png"),
        new LanguageItem("עברית", "Israel.png"),
        new LanguageItem("日本語", "Japan.png"),
        new LanguageItem("한국어", "South Korea.png"),
        new LanguageItem("Polski", "Poland.png"),
        new LanguageItem("Português", "Portugal.png"),
        new LanguageItem("Română", "Romania.png"),
        new LanguageItem("Русский", "Russian Federation.png"),
        new LanguageItem("Slovenský", "Slovakia.png"),
        new LanguageItem("Español", "Spain.png"),
        new LanguageItem("Magyar", "Hungary.png"),
        new LanguageItem("Türkçe", "Turkey.png"),
        new LanguageItem("Italiano", "Italy.png")
    );

    public LanguageSelectorView(Context context) {
        super(context);
        init(context);
    }

    public LanguageSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The attach flag true inflates the layout's views directly into this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.view_language_selector, this, true);
        // The whole view acts as the anchor and opens the popup on click.
        setOnClickListener(this::showLanguageMenu);
    }

    /**
     * The first item becomes the selection. A null or empty list keeps whatever was selected
     * before.
     */
    public void setLanguages(List<LanguageItem> items) {
        this.languages = items;
        if (items != null && !items.isEmpty()) {
            setSelectedLanguage(items.get(0));
        }
    }

    public void setOnLanguageSelectedListener(OnLanguageSelectedListener listener) {
        this.onLanguageSelectedListener = listener;
    }

    public void setSelectedLanguage(LanguageItem item) {
        this.selectedItem = item;
    }

    private void showLanguageMenu(View anchor) {
        Context context = getContext();
        // Only the names are placed in the adapter. They are added in list order, so a popup
        // position maps back to the same index in languages.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            context,
            R.layout.item_language_popup,
            R.id.language_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                // Align name to the left, vertically centered
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                return view;
            }
        };
        for (LanguageItem item : languages) {
            adapter.add(item.name);
        }

        ListPopupWindow popupWindow = new ListPopupWindow(context, null, android.R.attr.popupMenuStyle);
        popupWindow.setAnchorView(anchor);
        popupWindow.setAdapter(adapter);
        popupWindow.setModal(true);
        popupWindow.setDropDownGravity(Gravity.LEFT);
        popupWindow.setWidth((int) getResources().getDimension(R.dimen.language_popup_width));
        // The cast applies to the dimension before multiplying, e.g. 48.5px becomes 48 * 7 =
        // 336px.
        popupWindow.setHeight((int) getResources().getDimension(R.dimen.language_item_height) * 7); // 7 items tall

        popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // The selection is stored before the listener runs, and the popup closes only after
            // the listener returns.
            LanguageItem selected = languages.get(position);
            setSelectedLanguage(selected);
            if (onLanguageSelectedListener != null) {
                onLanguageSelectedListener.onLanguageSelected(selected);
            }
            popupWindow.dismiss();
        });

        popupWindow.show();
    }

    /**
     * Locale.forLanguageTag turns "en-US" into language en, country US, and "zh" into a
     * language-only locale. The tag is written with apply(), so it is saved asynchronously, under
     * the same "prefs"/"app_locale" key that applyLocaleFromPrefs reads. Only an Activity context
     * is recreated to redraw in the new language.
     */
    public static void applySelectedLanguage(Context context, LanguageItem selectedLanguage) {
        String localeCode = selectedLanguage.localeCode; // Use the mapped locale code
        Locale newLocale = Locale.forLanguageTag(localeCode);
        Locale.setDefault(newLocale);

        Configuration config = new Configuration();
        config.setLocale(newLocale);

        // Apply the new configuration to the context
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        // Save the preference for future launches
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("app_locale", localeCode).apply();

        // Refresh the UI
        if (context instanceof Activity) {
            ((Activity) context).recreate();
			  Toast.makeText(context, "Selected language: " + selectedLanguage.name + " (" + selectedLanguage.localeCode + ")", Toast.LENGTH_SHORT).show();
        }
    }

     /**
      * Does nothing when no tag was ever saved, so the system locale stays in effect.
      */
     public static void applyLocaleFromPrefs(Context context) {
         SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
         String appLocale = prefs.getString("app_locale", null);
         if (appLocale != null) {
             Locale locale = Locale.forLanguageTag(appLocale);
             Locale.setDefault(locale);

             Configuration config = new Configuration();
             config.setLocale(locale);
             // Apply the updated configuration to the context.
             context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
         }
     }



     /**
      * A saved tag selects the first item with the same code. If no item matches, the first item
      * chosen by setLanguages stays selected.
      */
     public void setupLanguageSelector(Context context, List<LanguageItem> languages, OnLanguageSelectedListener listener) {
        setLanguages(languages);

        // Load saved preference if any.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String savedLocale = prefs.getString("app_locale", null);
        if (savedLocale != null) {
            for (LanguageItem item : languages) {
                if (item.localeCode.equals(savedLocale)) {
                    setSelectedLanguage(item);
                    break;
                }
            }
        }

        // The supplied listener is called last, after the locale has been saved and applied.
        setOnLanguageSelectedListener(item -> {
            // Save new locale preference.
            prefs.edit().putString("app_locale", item.localeCode).apply();
            // Apply the selected language (update locale and refresh UI).
            applySelectedLanguage(context, item);
            // Notify any external listener if provided.
            if (listener != null) {
                listener.onLanguageSelected(item);
            }
        });
    }

    /**
     * Returns the locale code corresponding to a language name.
     * If the provided name does not match any name used in the default list,
     * the code will fall back to "en-US".
     *
     * @param languageName The display name (for example, "English (US)", "العربية", etc.)
     * @return The corresponding locale code (for example, "en-US", "ar", etc.)
     */
    private static String getLocaleCodeFromName(String languageName) {
        // A switch on the string compares the whole name with equals, so case or spacing
        // differences fall through to the default.
        switch (languageName) {
            case "English (US)":
                return "en-US";
            case "català":
                return "ca";
            case "العربية":
                return "ar";
            case "简体中文":
            case "繁體中文":
                // Both Chinese variants map to "zh".
                return "zh";
            case "Français":
                return "fr";
            case "Deutsch":
                return "de";
            case "ελληνικά":
                return "el";
            case "עברית":
                return "he";
            case "日本語":
                return "ja";
            case "한국어":
                return "ko";
            case "Polski":
                return "pl";
            case "Português":
                return "pt";
            case "Română":
                return "ro";
            case "Русский":
                return "ru";
            case "Slovenský":
                return "sk";
            case "Español":
                return "es";
            case "Magyar":
                return "hu";
            case "Türkçe":
                return "tr";
            case "Italiano":
                return "it";
            default:
                return "en-US";
        }
    }

}
