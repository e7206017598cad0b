package it.soltaria.mobile.legalmail.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.soltaria.mobile.legalmail.LegalMail;

/**
 * Registered by {@link LegalMail} for connectivity changes: when the network comes back, the
 * pending actions queue is run again.
 */
public class ConnectionStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LegalMail.networkAvailable()) {
            ActionService.enqueueWork(context, new Intent(context, ActionService.class));
        }
    }
}
