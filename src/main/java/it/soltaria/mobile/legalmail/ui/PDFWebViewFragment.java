/*
 * Renders a PDF from a URI stored in the fragment arguments using the barteksc PDFView, and must
 * be attached to a PDFWebViewActivity. The document is loaded each time the fragment starts. If
 * the file needs a password, a dialog asks for one and the load is retried with it. Any other load
 * error shows a toast and hands the file to the activity's openIn so an external app can try to
 * open it.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.shockwave.pdfium.PdfPasswordException;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.util.Log;

public class PDFWebViewFragment extends Fragment {
  private PDFView pdfView;
  private PDFWebViewActivity activity;
  private static final String ARGUMENT_URI = "uri";
  public static final String TAG = PDFWebViewFragment.class.getSimpleName();

  private Uri uri;

  @NonNull
  public static PDFWebViewFragment newInstance(@NonNull final Uri uri){
    final PDFWebViewFragment fragment = new PDFWebViewFragment();

    Bundle args = new Bundle();
    args.putParcelable(ARGUMENT_URI, uri);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    Log.d(TAG, "onCreate(" + savedInstanceState + ")");
    super.onCreate(savedInstanceState);
    if (getArguments() != null)
      uri = getArguments().getParcelable(ARGUMENT_URI);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // Casting here binds the fragment to its host, and the rethrown exception names the context
      // when the fragment is attached anywhere else.
      activity = (PDFWebViewActivity)context;
    } catch(ClassCastException e) {
      throw new ClassCastException(context + " must be PDFWebViewActivity");
    }
  }


  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.f_pdfweb_view, container, false);
    pdfView = view.findViewById(R.id.pdfView);
    return view;
  }


  @Override
  public void onStart() {
    super.onStart();
    // The password is not stored, so each onStart reloads with none; a protected file prompts
    // again every time the fragment comes back to the foreground.
    loadPdf(uri, null);
  }


  private void loadPdf(@NonNull final Uri uri, @Nullable final String password){
    pdfView
      .fromUri(uri)
      .password(password)
      .onError(new OnErrorListener() {
        @Override
        public void onError(Throwable throwable) {
          // A missing or wrong password both end up here, so a wrong entry simply leads to another
          // prompt.
          if(throwable instanceof PdfPasswordException)
            requestPassword(uri);
          else{
            Log.e(TAG,"Error while loading the pdf", throwable);
            Toast.makeText(getContext(), getString(R.string.error_open_pdf), Toast.LENGTH_SHORT).show();
            activity.openIn();
          }
        }
      })
      .load();
  }


  private void requestPassword(@NonNull final Uri uri){
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    final EditText editText = new EditText(activity);
    builder.setTitle(getString(R.string.newmailbox_password_hint));
    builder.setView(editText);
    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        String password = editText.getText().toString();
        // An empty field is passed as an empty string, which normally fails again and reopens the
        // dialog.
        loadPdf(uri, password);
      }
    });
    // Cancelling leaves the view with no document loaded.
    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
      }
    });

    builder.show();
  }

}
