/*
 * Provides a screen for viewing and editing Ethernet IP settings, with a choice between DHCP and a
 * static address. onCreate binds the views, starts observing the view model's result LiveData, and
 * then requests a load. LOAD results fill the form, and SET results show a toast and schedule a
 * reload. mSavePending marks that a save was issued from this screen, and it is kept across
 * recreation.
 */
package com.android.bthsrv.ui.ethernet;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.android.bthsrv.ui.ethernet.datamodel.EthernetConfig;
import com.belrorel.lib.R;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EthernetSettingActivity extends AppCompatActivity {
    static Logger log =  LoggerFactory.getLogger(EthernetSettingActivity.class);

    private EthernetViewModel ethernetViewModel;

    private RadioButton mConTypeDhcp;
    private RadioButton mConTypeManual;
    private EditText mDns;
    private EditText mGw;
    private EditText mIpaddr;
    private EditText mprefix;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Set when Save queues a config and cleared when the SET result is handled. It is written to
     * the instance state so a result that arrives after rotation is still shown.
     */
    private boolean mSavePending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavePending = savedInstanceState != null && savedInstanceState.getBoolean("save_pending");
        setContentView(R.layout.ethernet_setting_activity);

        // The Android factory is needed because EthernetViewModel's constructor takes the
        // Application.
        ethernetViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(EthernetViewModel.class);
        // The views must be bound before observing, because the observer can run at once with a
        // cached result and writes into them.
        bindViews();
        observerEthernetConfig();
        ethernetViewModel.loadEthernetConfigAsync();
        log.debug("EthernetSettingActivity onCreate");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("save_pending", mSavePending);
    }

    private void observerEthernetConfig(){
        // LiveData hands the latest Result to each new observer, so after recreation the last LOAD
        // result is handled again; a SET result is handled only while a save is pending. The action strings match the ones EthernetViewModel
        // posts.
        ethernetViewModel.getEthernetConfig().observe(this, result -> {
            if (StringUtils.equalsIgnoreCase(result.getAction(),"LOAD")) {
                if (result.isSuccess()) {
                    EthernetConfig config = result.getData();
                    log.debug("Ethernet config load successfully: {}", result.getData());
                    mIpaddr.setText(config.getIpAddress());
                    // A prefix of zero or less is shown as 32. For example, a loaded prefix of 24
                    // shows "24", and a prefix of 0 shows "32".
                    mprefix.setText( config.getPrefixLength() > 0 ? String.valueOf(config.getPrefixLength()) : "32");
                    mGw.setText(config.getGateway());
                    mDns.setText(config.getDns());
                    if (config.isDhcp()) {
                        mConTypeDhcp.setChecked(true);
                    } else {
                        mConTypeManual.setChecked(true);
                    }
                    // setChecked does not fire the radio click listeners, so the enabled state of
                    // the fields is applied here.
                    changeStateScreenByIpAssignment();
                    log.debug("Ethernet config loaded successfully");
                } else {
                    log.warn("Failed to load Ethernet config");
                }
            } else if (StringUtils.equalsIgnoreCase(result.getAction(),"SET") && mSavePending) {
                // The flag is cleared before success is checked, so each save produces at most one
                // toast even if the same SET result is delivered again.
                mSavePending = false;
                if (result.isSuccess()) {
                    Toast.makeText(this, "Ethernet config saved successfully", Toast.LENGTH_SHORT).show();
                    if (ethernetViewModel != null) {
                        log.debug("Ethernet config saved successfully: {}", result.getData());
                        // reload after a short delay so the applied settings are shown
                        mIpaddr.postDelayed(() -> ethernetViewModel.loadEthernetConfigAsync(), 2000);

                    }else {
                        log.warn("EthernetViewModel is not exist");
                        return;
                    }
                } else {
                    Toast.makeText(this, "Failed to save Ethernet config", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * When the DHCP radio is checked, all four address fields are disabled. In every other case,
     * including when the radio is unbound, they are enabled.
     */
    private void changeStateScreenByIpAssignment () {
        if (mConTypeDhcp != null && mConTypeDhcp.isChecked()) {
            mIpaddr.setEnabled(false);
            mprefix.setEnabled(false);
            mGw.setEnabled(false);
            mDns.setEnabled(false);
        } else {
            mIpaddr.setEnabled(true);
            mprefix.setEnabled(true);
            mGw.setEnabled(true);
            mDns.setEnabled(true);
        }
    }
    private void bindViews() {
        mConTypeDhcp = (RadioButton) findViewById(R.id.dhcp_radio);
        mConTypeDhcp.setOnClickListener(v -> {
            log.debug("DHCP radio button clicked");
            changeStateScreenByIpAssignment();
        });
        mConTypeManual = (RadioButton) findViewById(R.id.manual_radio);
        mConTypeManual.setOnClickListener(v -> {
            log.debug("Manual radio button clicked");
            changeStateScreenByIpAssignment();
        });
        mDns  = (EditText) findViewById(R.id.eth_dns_edit);
        mGw  = (EditText) findViewById(R.id.eth_gw_edit);
        mIpaddr = (EditText) findViewById(R.id.ipaddr_edit);
        mIpaddr.setEnabled(false);
        mIpaddr.setEnabled(true);
        mprefix = (EditText) findViewById(R.id.prefix_edit);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(v -> {
            log.debug("Save button clicked");
            if (ethernetViewModel != null) {
                try {
                    String ipAddress = mIpaddr.getText().toString();
                    String gateway =  mGw.getText().toString();
                    String dns = mDns.getText().toString();
                    String connectionType = mConTypeDhcp.isChecked() ? "DHCP" : "STATIC";
                    // In static mode an empty or non-numeric prefix throws NumberFormatException, which the catch
                    // below turns into a failure toast.
                    String prefixText = mprefix.getText().toString();
                    // In DHCP mode, a blank or non-numeric prefix becomes 0, and a numeric one is
                    // still parsed. For example, DHCP with "" gives 0, and DHCP with "24" gives
                    // 24.
                    int prefixLength = (mConTypeDhcp.isChecked() && !StringUtils.isNumeric(prefixText)) ? 0 : Integer.parseInt(prefixText);
                    EthernetConfig config = new EthernetConfig(ipAddress, "", gateway, dns, connectionType, prefixLength);
                    // The flag is set just before queueing, so the observer accepts the SET result
                    // that this save produces.
                    mSavePending = true;
                    ethernetViewModel.setEthernetConfigAsync(config);
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to save Ethernet configurations", Toast.LENGTH_SHORT).show();
                }
            } else {
                log.warn("EthernetViewModel is not exist");
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel_button);
        // Cancel closes the screen without queueing a save.
        cancelButton.setOnClickListener(v -> {
            log.debug("Cancel button clicked");
            finish();
        });
    }

}
