package com.altara.FusionHome.entity.account;

import android.content.Context;

import com.altara.FusionHome.SettingsManager;
import com.google.api.client.util.Key;

public class Account {

    @Key("email")
    private String email;

    @Key("name")
    private String name;

    /**
     * Set from the reply for the switch list; for the current and own accounts the login reply
     * handling sets it.
     */
    @Key("is_owner")
    private boolean isOwner;

    public String getEmail() {
        return email;
    }

    /**
     * The e-mail followed by the server type of the stored login, e.g. "a@b.com#dev"; on the
     * production server the e-mail alone.
     */
    public String getEmailWithServerType(Context context) {
        return email + SettingsManager.getInstance(context).getServerType();
    }

    public String getName() {
        return name;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }
}
