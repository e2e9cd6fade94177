package com.bellalia.mdmlauncher.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.bellalia.kiosk.commons.entities.policies.MultiPolicyData;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

/**
 * Multi-kiosk mode: lists the policies loaded from policies.json; the chosen one becomes the
 * stored policy and is applied.
 */
public class MultiKioskSelectorActivity extends FragmentActivity {

    static Logger log = LoggerFactory.getLogger(MultiKioskSelectorActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Policy> policies = getPolicies();
        List<String> names = new ArrayList<>();
        for (Policy policy : policies) {
            names.add(StringUtils.defaultIfEmpty(policy.getPolicyName(), policy.getPolicyId()));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item_text, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Policy policy = policies.get(position);
                new Thread(() -> {
                    try {
                        KioskSettingsUIMananger.get().savePolicData(policy);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }).start();
                finish();
            }
        });
        setContentView(listView);
    }

    /** The policies loaded this session, else those saved in policies.json. */
    private List<Policy> getPolicies() {
        try {
            MultiPolicyData data = LauncherManager.get().multiPolicyData;
            File file = new File(getFilesDir(), "policies.json");
            if (data == null && file.exists()) {
                data = JsonTools.get().StrToObj(FileUtils.readFileToString(file, StandardCharsets.UTF_8), MultiPolicyData.class);
                LauncherManager.get().multiPolicyData = data;
            }
            if (data != null && data.getPolicies() != null)
                return data.getPolicies();
        } catch (Exception e) {
            log.error("", e);
        }
        return new ArrayList<>();
    }
}
