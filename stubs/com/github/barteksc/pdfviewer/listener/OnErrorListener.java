// Stand-in for the barteksc AndroidPdfViewer library, written for this project: only the members
// the app calls.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
