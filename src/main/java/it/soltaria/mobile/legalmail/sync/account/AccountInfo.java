package it.soltaria.mobile.legalmail.sync.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What is left of a removed account: why it was removed and its primary address, for the message
 * shown to the user.
 */
public class AccountInfo {

    @NonNull private final AccountUtils.DeleteAccountReason reason;
    @Nullable private final String primaryAddress;

    public AccountInfo(@NonNull AccountUtils.DeleteAccountReason reason, @Nullable String primaryAddress) {
        this.reason = reason;
        this.primaryAddress = primaryAddress;
    }

    @NonNull
    public AccountUtils.DeleteAccountReason getReason() {
        return reason;
    }

    @Nullable
    public String getPrimaryAddress() {
        return primaryAddress;
    }
}
