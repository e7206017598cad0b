/*
 * Upgrades the Realm schema one version at a time by adding indexed and plain fields to the Mail
 * and Action classes. Each block bumps oldVersion after applying its changes, so a database opened
 * at version 1 falls through every later block and ends at version 5.
 */
package it.soltaria.mobile.legalmail.model;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class LegalmailMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Changes made from version 1 to 2:
        if (oldVersion == 1) {
            schema.get("Mail")
                    .addField("type", String.class, FieldAttribute.INDEXED);
            oldVersion++;
        }
        // Changes made from version 2 to 3:
        if (oldVersion == 2) {
            schema.get("Mail")
                    .addField("businessSubType", String.class, FieldAttribute.INDEXED)
                    .addField("businessType", String.class, FieldAttribute.INDEXED)
                    .addField("bodyInvoice", String.class)
                    .addField("invoiceId", String.class, FieldAttribute.INDEXED);
            oldVersion++;
        }
        // Changes made from version 3 to 4:
        if (oldVersion == 3) {
            schema.get("Action")
                    .addField("retryAttempts", int.class);
            oldVersion++;
        }
        // Changes made from version 4 to 5:
        if (oldVersion == 4) {
            schema.get("Mail")
                    .addField("bodyOrder", String.class)
                    .addField("orderId", String.class, FieldAttribute.INDEXED);
        }
    }
}
