package it.soltaria.mobile.legalmail;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric leaves out: Android installs the manifest's content providers
 * (Firebase's and androidx.startup's initialisers, the file providers) before the Application's
 * onCreate, and names the app's process after its package (WorkManager runs work only there).
 * Named in robolectric.properties.
 */
public class TestLegalMail extends LegalMail {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        getApplicationInfo().processName = getPackageName();
        try {
            int flags = PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA;
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), flags).providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
