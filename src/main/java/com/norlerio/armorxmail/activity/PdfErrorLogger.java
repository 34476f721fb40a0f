/*
 * PDF viewer error callback that logs the error text and the preview file's path under the
 * attachment activity's log tag. It reaches the activity through the password listener's owner
 * chain.
 */
package com.norlerio.armorxmail.activity;

import android.util.Log;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

class PdfErrorLogger implements OnErrorListener
{
    final PdfPasswordDialogListener owner;

    PdfErrorLogger(PdfPasswordDialogListener owner) {
        this.owner = owner;
    }

    @Override
    public void onError(Throwable error) {
        Log.e(owner.owner.activity.logTag, "PWS ERROR: " + error.toString() + " => " + owner.owner.activity.previewFile.getPath());
    }
}
