/*
 * Shows a PDF, given by the intent's "uri" extra, in a PDFWebViewFragment, with the toolbar title
 * taken from the "title" extra. The menu offers three actions: save a copy, open it in another
 * app, or share it. Saving first checks the write-storage permission. If the permission is
 * missing, a PermissionFragment is added, and its onFinished callback removes it and then either
 * continues the save or falls back to sharing. The save opens the system document-creation picker,
 * and the returned destination is passed with the source URI to a CopyFileWorker job on
 * WorkManager, whose final state is shown as a toast.
 */
package it.soltaria.mobile.legalmail.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.unit.worker.CopyFileWorker;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.PermissionFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nonnull;

public class PDFWebViewActivity extends AppCompatActivity implements PermissionFragment.PermissionCallbacks {
  private static final String TAG = PDFWebViewActivity.class.getSimpleName();
  private static final String PDF_MIME_TYPE = "application/pdf";
  private static final int WRITE_REQUEST_CODE = 101;
  /**
   * Assigned at the end of onCreate and read only by the copy-job observer, which ignores updates
   * if the reference has been cleared.
   */
  @NonNull
  private WeakReference<PDFWebViewActivity> pdfWebViewActivityWeakReference;
  private PermissionFragment permissionFragment;
  private PDFWebViewFragment pdfWebViewFragment;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pdfweb_view);

    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // Toolbar navigation goes through BaseActivity.navigateUpOrBack rather than the default up
    // handling.
    toolbar.setNavigationContentDescription(R.string.close_and_go_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          BaseActivity.navigateUpOrBack(PDFWebViewActivity.this, null);
      }
    });

    String title = getIntent().getStringExtra("title");
    this.setTitle(title);

    Uri uri = getIntent().getParcelableExtra("uri");

    // Without a URI there is nothing to show, so the activity closes before any fragment is added;
    // the menu actions re-read the same extra and also return early on null.
    if (uri == null){
      finish();
      return;
    }
    showPDFWebViewFragment(uri);

    pdfWebViewActivityWeakReference = new WeakReference<PDFWebViewActivity>(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.a_menu_pdf, menu);
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    Log.v(TAG,"onOptionsItemSelected");

    // The three known menu ids are consumed by returning true; any other id, including home, is
    // passed to the superclass.
    int i = item.getItemId();
    if (i == R.id.mdetail_download)
      saveTo();
    else if (i == R.id.mdetail_open_in)
      openIn();
    else if (i == R.id.mdetail_send_to)
      sendTo();
    else
      return super.onOptionsItemSelected(item);

    return true;
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    // Only the document picker's request code with RESULT_OK continues the save; a cancelled
    // picker, or sendTo's request code 0, does nothing here.
    if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      if (resultData != null && resultData.getData() != null) {
        saveToCopyFile(resultData.getData());
      }
    }
  }


  /**
   * Reuses a permission fragment already present under its tag, so repeated save taps while a
   * request is pending don't add a second one; the outcome comes back through onFinished.
   */
  private void showPermissionFragment(@NonNull final String permission){

    final FragmentManager fragmentManager = getSupportFragmentManager();
    permissionFragment = (PermissionFragment) fragmentManager.findFragmentByTag(PermissionFragment.TAG);

    if (permissionFragment == null) {
      permissionFragment = PermissionFragment.newInstance(permission);

      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(R.id.contentFrame, permissionFragment, PermissionFragment.TAG).commit();
    }
  }

  /**
   * Shows the PDF viewer fragment
   */
  private void showPDFWebViewFragment(@Nonnull final Uri uri) {
    // The lookup by tag keeps a recreated activity from stacking a second viewer over the one the
    // fragment manager restored.
    final FragmentManager fragmentManager = getSupportFragmentManager();
    pdfWebViewFragment = (PDFWebViewFragment) fragmentManager.findFragmentByTag(PDFWebViewFragment.TAG);

    if (pdfWebViewFragment == null) {
      pdfWebViewFragment = PDFWebViewFragment.newInstance(uri);

      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(R.id.contentFrame, pdfWebViewFragment, PDFWebViewFragment.TAG).commit();
    }
  }


  @Override
  public void onFinished(@NonNull String permission, boolean granted) {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // The field is empty after the activity is recreated, so the fragment is found by tag before
    // it is removed.
    if (permissionFragment == null)
      permissionFragment = (PermissionFragment) fragmentManager.findFragmentByTag(PermissionFragment.TAG);
    if (permissionFragment != null) {
      // commitAllowingStateLoss lets the removal go through without throwing even if the callback
      // arrives after the activity's state was saved.
      fragmentManager.beginTransaction()
        .remove(permissionFragment)
        .commitAllowingStateLoss();
    }

    // Results for any other permission only remove the fragment and trigger nothing else.
    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
      if (granted) {
        saveToStartIntent();
      } else {
        Toast.makeText(this, getString(R.string.no_file_create_to_save_attachment_permission), Toast.LENGTH_SHORT).show();
        // When the write permission is denied, sharing is offered instead, so the user can still
        // export the file through another app.
        sendTo();
      }
    }
  }

  private void sendTo() {
    Uri uri = getIntent().getParcelableExtra("uri");
    if (uri == null)
      return;

    final Intent intent = ShareCompat.IntentBuilder.from(this).setType(PDF_MIME_TYPE).setStream(uri).getIntent();
    // Intent.setData clears the type that ShareCompat set, so the PDF MIME type has to be set
    // again afterwards.
    intent.setData(uri);
    intent.setType(PDF_MIME_TYPE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Checking for a matching activity first lets a missing handler show a toast instead of making
    // startActivity throw.
    final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
    if (list.isEmpty()) {
      Toast.makeText(this, getString(R.string.no_activities_to_open_attachment), Toast.LENGTH_SHORT).show();
    }
    else {
      startActivityForResult(intent, 0);
    }
  }

  /**
   * Protected rather than private because PDFWebViewFragment calls it as a fallback when the PDF
   * can't be rendered.
   */
  protected void openIn(){
    Uri uri = getIntent().getParcelableExtra("uri");
    if (uri == null)
      return;

    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(uri,PDF_MIME_TYPE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
    if (list.isEmpty()) {
      Toast.makeText(this, getString(R.string.no_activities_to_open_attachment), Toast.LENGTH_SHORT).show();
    }
    else {
      startActivity(Intent.createChooser(intent, getString(R.string.choose_an_app_to_open_pdf)));
    }

  }




  /**
   * Without the permission, the save resumes from onFinished once the user has answered the
   * request.
   */
  private void saveTo(){
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      showPermissionFragment(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    else{
      saveToStartIntent();
    }
  }
  private void saveToStartIntent(){
    final String title = getIntent().getStringExtra("title");
    // The title is used as the suggested file name in the picker; with no title the save silently
    // stops.
    if (title == null)
      return;

    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(PDF_MIME_TYPE);
    intent.putExtra(Intent.EXTRA_TITLE, title);
    startActivityForResult(intent, WRITE_REQUEST_CODE);
  }


  private void saveToCopyFile(@Nonnull final Uri uri){
    // The source is the URI this activity was opened with and the destination is the one chosen in
    // the picker, both passed as strings.
    OneTimeWorkRequest copyFileWorkRequest = new OneTimeWorkRequest.Builder(CopyFileWorker.class)
      .setInputData(CopyFileWorker.getData(getIntent().getParcelableExtra("uri").toString(), String.valueOf(uri)))
      .build();

    WorkManager
      .getInstance()
      .enqueue(copyFileWorkRequest);


    // The observer is tied to this activity's lifecycle, so it only receives updates while the
    // activity is started. It is called on every state change, for example ENQUEUED, then RUNNING,
    // then SUCCEEDED, but only a finished state produces a toast: success for SUCCEEDED, and the
    // failure message for FAILED or CANCELLED.
    WorkManager.getInstance().getWorkInfoByIdLiveData(copyFileWorkRequest.getId()).observe(PDFWebViewActivity.this, new Observer<WorkInfo>() {
      @Override
      public void onChanged(WorkInfo workInfo) {
        final PDFWebViewActivity weakActivity = pdfWebViewActivityWeakReference.get();
        if (weakActivity == null) {
          Log.d(TAG, "PDFWebViewActivity weak reference is null");
          return;
        }

        if(workInfo.getState().isFinished()){
          if(workInfo.getState() == WorkInfo.State.SUCCEEDED){
            Toast.makeText(weakActivity, getString(R.string.file_create_success), Toast.LENGTH_SHORT).show();
          }
          else {
            Toast.makeText(weakActivity, getString(R.string.no_file_create_to_save_attachment), Toast.LENGTH_LONG).show();
          }
        }
      }
    });
  }

}
