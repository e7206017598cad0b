package it.soltaria.mobile.legalmail.model;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import it.soltaria.mobile.legalmail.util.Log;

/**
 *
 * This class is responsible of providing the Realm DB access.
 * Every direct or indirect Realm related resource should be provided here.
 *
 */
public class RealmDependencies {

    /**
     * The tag is taken from DataManager, so log lines from this class appear under DataManager's
     * name.
     */
    public static final String TAG = DataManager.class.getSimpleName();

    /**
     * Has to be non-instantiable
     */
    private RealmDependencies() {
        throw new IllegalStateException("Utility class");
    }
    /**
     * Tries to instantiate Realm, eventually managing DB migration.
     * @param context the context used to initialize Realm
     */
    static void createConfig(Context context) {
        // Realm must be initialized with a context before a RealmConfiguration can be built.
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("LegalMail.realm")
                //This Must be increased in case the schema structure changes
                .schemaVersion(5)
                //Every time a change is performed to the structure of a class, DB Migration must be performed and checked here.
                .migration(new LegalmailMigration())
                .build();
        // Every later Realm.getDefaultInstance() opens this configuration, so this has to run
        // before any of them.
        Realm.setDefaultConfiguration(config);
        Log.v(TAG, "Realm database path: " + config.getPath());
    }
}
