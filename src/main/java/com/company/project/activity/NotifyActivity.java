/*
 * Keeps two on/off settings in the local Sugar database, one row per name, and shows them as
 * switches. onCreate reads each row into its switch before the listeners are set, and every later
 * toggle writes the new value through saveConfig.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.model.LocalConfig;
import com.kyleduo.switchbutton.SwitchButton;
import com.orm.SugarRecord;

import java.util.List;

/**
 * 推送消息: switches for the alarm sound and vibration. Each writes its LocalConfig row ("声音",
 * "震动"; "1" on, "0" off), which MainActivity reads on every alarm poll; no row means off.
 */
public class NotifyActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchButton switchVoice;
    private SwitchButton switchShock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        setTitle("推送消息");
        switchVoice = (SwitchButton) findViewById(R.id.switch_voice);
        switchShock = (SwitchButton) findViewById(R.id.switch_shock);
        switchVoice.setChecked("1".equals(readConfig("声音")));
        switchShock.setChecked("1".equals(readConfig("震动")));
        // The listeners go on after setChecked, so showing the stored state writes nothing back.
        switchVoice.setOnCheckedChangeListener(this);
        switchShock.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any switch other than switchVoice is taken as the vibration switch.
        saveConfig(buttonView == switchVoice ? "声音" : "震动", isChecked ? "1" : "0");
    }

    private String readConfig(String name) {
        List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, "NAME = ?", name);
        // Takes the first row with the name. No row gives null, which the switches show as off.
        return localConfigs == null || localConfigs.size() < 1 ? null : localConfigs.get(0).getValue();
    }

    private void saveConfig(String name, String value) {
        List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, "NAME = ?", name);
        if (localConfigs == null || localConfigs.size() < 1) {
            LocalConfig config = new LocalConfig();
            config.setName(name);
            config.setValue(value);
            SugarRecord.save(config);
        } else {
            // The update changes every row with that name, so duplicate rows keep the same value.
            SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", value, name);
        }
    }
}
