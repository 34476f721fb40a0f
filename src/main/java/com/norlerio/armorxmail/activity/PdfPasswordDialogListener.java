/*
 * Password dialog button handler for the attachment viewer. It stores the typed password on the
 * activity, makes the PDF view visible and reloads the preview file with that password. It opens
 * on page 0 with swipe, double tap and annotation rendering on and no scroll handle. Load errors
 * are passed to PdfErrorLogger.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.github.barteksc.pdfviewer.PDFView;

class PdfPasswordDialogListener implements DialogInterface.OnClickListener
{
    final EditText passwordInput;
    final AttachmentViewActivity.PdfPasswordPrompt owner;

    PdfPasswordDialogListener(AttachmentViewActivity.PdfPasswordPrompt owner, EditText passwordInput) {
        this.owner = owner;
        this.passwordInput = passwordInput;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Stored on the activity before building the configuration, which reads it back from
        // there.
        owner.activity.docPassword = passwordInput.getText().toString();

        // The view is shown before loading so the rendered pages are visible once load starts.
        owner.activity.pdfView.setVisibility(View.VISIBLE);

        // 以輸入的密碼重新載入 PDF
        PDFView.Configurator configurator = owner.activity.pdfView
                .fromFile(owner.activity.previewFile)
                .enableSwipe(true)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .scrollHandle(null)
                .password(owner.activity.docPassword)
                .onError(new PdfErrorLogger(this));

        configurator.load();
    }
}
