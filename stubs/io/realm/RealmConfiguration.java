// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import android.content.Context;

import java.io.File;

/** Each path has its own in-memory store; schemaVersion and migration have no effect, as nothing is read back from disk. */
public class RealmConfiguration {
    private final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";

        public Builder() {
            Context context = Realm.applicationContext();
            directory = context == null ? null : context.getFilesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name).getPath());
        }
    }
}
