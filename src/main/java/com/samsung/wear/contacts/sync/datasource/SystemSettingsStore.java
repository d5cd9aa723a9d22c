/*
 * Stores contact sync settings as Settings.System values through the app context's
 * ContentResolver. Each setter reads the stored value first and writes only when it differs.
 * Repeating a call with the same value therefore makes no write, and observers of that setting get
 * no change notification.
 */
package com.samsung.wear.contacts.sync.datasource;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;

public class SystemSettingsStore implements SettingsStore {
    private final Context mContext;

    public SystemSettingsStore() {
        // The context is taken from AppContextHolder once, when the store is built.
        this.mContext = AppContextHolder.getContext();
    }

    @Override
    public void setInitialSyncStatus(int status) {
        ContentResolver resolver = mContext.getContentResolver();
        String settingName = "contacts_initial_sync_status";
        
        // A missing setting reads as -1, so any status other than -1 is written on first use. For
        // example, status 0 with nothing stored gives -1 != 0, and 0 is written.
        int currentValue = Settings.System.getInt(resolver, settingName, -1);
        if (currentValue != status) {
            Settings.System.putInt(resolver, settingName, status);
        }
    }

    @Override
    public void setSimImsis(String sim1Imsi, String sim2Imsi) {
        ContentResolver resolver = mContext.getContentResolver();
        
        String currentSim1 = Settings.System.getString(resolver, "contacts_sim1_imsi");
        // A missing key or a different string causes a write. equals is called on the stored
        // value, so a null argument counts as different from any stored string.
        if (currentSim1 == null || !currentSim1.equals(sim1Imsi)) {
            Settings.System.putString(resolver, "contacts_sim1_imsi", sim1Imsi);
        }
        
        // Each SIM slot is checked on its own, so only a slot whose value changed is written.
        String currentSim2 = Settings.System.getString(resolver, "contacts_sim2_imsi");
        if (currentSim2 == null || !currentSim2.equals(sim2Imsi)) {
            Settings.System.putString(resolver, "contacts_sim2_imsi", sim2Imsi);
        }
    }

    @Override
    public void setSortOrder(int sortOrder) {
        ContentResolver resolver = mContext.getContentResolver();
        String settingName = "contact_setting_sort_order";
        
        int currentValue = Settings.System.getInt(resolver, settingName, -1);
        if (currentValue != sortOrder) {
            Settings.System.putInt(resolver, settingName, sortOrder);
        }
    }

    @Override
    public void setDisplayOrder(int displayOrder) {
        ContentResolver resolver = mContext.getContentResolver();
        String settingName = "contact_setting_display_order";
        
        int currentValue = Settings.System.getInt(resolver, settingName, -1);
        if (currentValue != displayOrder) {
            Settings.System.putInt(resolver, settingName, displayOrder);
        }
    }

    @Override
    public void setShowFrequentlyContacted(int show) {
        ContentResolver resolver = mContext.getContentResolver();
        String settingName = "contact_setting_show_frequently_contacted";
        
        int currentValue = Settings.System.getInt(resolver, settingName, -1);
        if (currentValue != show) {
            Settings.System.putInt(resolver, settingName, show);
        }
    }

    @Override
    public void setShowMessageLogs(boolean show) {
        ContentResolver resolver = mContext.getContentResolver();
        String settingName = "show_message_logs";
        // The flag is stored as an int, 1 for true and 0 for false, so it can use the same int
        // comparison as the other setters.
        int value = show ? 1 : 0;
        
        int currentValue = Settings.System.getInt(resolver, settingName, -1);
        if (currentValue != value) {
            Settings.System.putInt(resolver, settingName, value);
        }
    }
}
