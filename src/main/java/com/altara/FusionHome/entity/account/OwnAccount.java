/*
 * Extends Account with fields filled from the JSON keys eula, locale, account_type and state
 * through the Google HTTP client's @Key mapping, and offers case-insensitive checks on the type
 * and the state.
 */
package com.altara.FusionHome.entity.account;

import com.altara.FusionHome.entity.Eula;
import com.google.api.client.util.Key;

public class OwnAccount extends Account {

    @Key("eula")
    private Eula eula;

    @Key("locale")
    private String localeString;

    @Key("account_type")
    private String account_type;

    @Key("state")
    private String state;

    public Eula getEula() {
        return eula;
    }

    public String getAccountType() {
        return account_type;
    }

    /**
     * This throws NullPointerException if account_type was not set by parsing, and isAccountActive
     * behaves the same way for state.
     */
    public boolean isNormalAccount() {
        return account_type.equalsIgnoreCase("normal");
    }

    public boolean isAccountActive() {
        return state.equalsIgnoreCase("active");
    }

    public String getLocaleString() {
        return localeString;
    }
}
