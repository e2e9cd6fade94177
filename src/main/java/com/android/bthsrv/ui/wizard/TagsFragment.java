/*
 * Edits the tags page of the wizard. The chips field is seeded from the page data or, when the
 * page has no tags yet, from the stored "tags" set in ConfigManager. Listeners added in
 * onViewCreated turn every edit of the field into a trimmed string array under
 * TagsPage.TAGS_DATA_KEY and copy the override check into "tags_override", calling
 * notifyDataChanged each time. onAttach must supply PageFragmentCallbacks before onCreate looks up
 * the page.
 */
package com.android.bthsrv.ui.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.bthsrv.ConfigManager;

import com.belrorel.lib.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.bellalia.commontools.ui.wizard.PageFragmentCallbacks;

/**
 * Page for the device tags: a comma-separated chips field (seeded with the stored tags) and the
 * "tags override" check. Every edit is copied into the page data.
 */
public class TagsFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private TagsPage mPage;
    private ChipsMultiAutoCompleteTextview tagsView;
    private CheckBox overrideCheckBox;

    public static TagsFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        TagsFragment fragment = new TagsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = (TagsPage) mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_page_tags, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        tagsView = rootView.findViewById(R.id.multiAutoCompleteTextViewTags);
        // Page data wins; the stored set is used only when the array is absent (null), so an empty
        // array the user left stays empty.
        String[] tags = mPage.getData().getStringArray(TagsPage.TAGS_DATA_KEY);
        if (tags == null) {
            Set<String> stored = ConfigManager.get().getStringSet("tags", new HashSet<String>());
            tags = stored.toArray(new String[0]);
        }
        if (tags.length > 0) {
            // The trailing comma matters: setChips draws only tags before the last comma, so "a,b"
            // would leave b as plain text while "a,b," shows both as chips.
            tagsView.setText(TextUtils.join(",", tags) + ",");
        }

        overrideCheckBox = rootView.findViewById(R.id.tagsOverrideCheckBox);
        overrideCheckBox.setChecked(mPage.getData().getBoolean("tags_override", false));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added after the field was seeded, so the seeding itself does not trigger saveTags.
        tagsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Also runs when setChips replaces the text with its chip spans; the plain text is
                // the same, so the saved tags do not change.
                saveTags();
            }
        });
        overrideCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mPage.getData().putBoolean("tags_override", isChecked);
            mPage.notifyDataChanged();
        });
        // Saves once right away, so the page data holds the seeded tags even if the user never
        // edits the field.
        saveTags();
    }

    private void saveTags() {
        ArrayList<String> tags = new ArrayList<>();
        // Trailing empty pieces are dropped by split and blank ones skipped here; " a, ,b,"
        // becomes ["a", "b"].
        for (String s : tagsView.getText().toString().split(",")) {
            if (!s.trim().isEmpty()) {
                tags.add(s.trim());
            }
        }
        // Always writes an array, empty when no tag is left, which tells onCreateView not to
        // reseed from the stored set.
        mPage.getData().putStringArray(TagsPage.TAGS_DATA_KEY, tags.toArray(new String[0]));
        mPage.notifyDataChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
