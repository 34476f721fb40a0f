/*
 * Handles a failed authentication on the auth code screen. It focuses the code field, puts an
 * error on it, clears the input and schedules ShowKeyboardTask to open the keyboard. It then shows
 * a dialog whose message depends on code: "EXCEED" reports too many authorised devices, and any
 * other code reports a wrong auth code.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;

import com.norlerio.armorxmail.R;

import java.util.Timer;

class AuthErrorRunnable implements Runnable {
    /**
     * Activity whose codeInput field and dialogs this runnable drives; ShowKeyboardTask reaches it
     * as owner.owner.
     */
    final AuthcodeActivity owner;
    final String code;
    final String detail;

    AuthErrorRunnable(final AuthcodeActivity owner,
               final String code,
               final String detail) {
        this.owner = owner;
        this.code = code;
        this.detail = detail;
    }

    public void run() {
        owner.codeInput.requestFocus();
        owner.codeInput.setError("請輸入正確的認證碼");
        owner.clearInput();
        // The keyboard request is delayed 200 ms and runs on the Timer's own thread, not on this
        // one.
        new Timer().schedule(new ShowKeyboardTask(this), 200);

        AlertDialog.Builder builder = new AlertDialog.Builder(owner, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setPositiveButton(owner.getText(R.string.prompt_confirm),
                new AuthErrorDialogListener(this));
        builder.setTitle(owner.getText(R.string.prompt_title));

        String errorMessage = "";

        // code and detail are dereferenced without a null check, so both must be non-null.
        if (code.equals("EXCEED")) {
            // detail is appended in parentheses after a blank line only when it has more than 2
            // characters; for example "ab" is dropped and "abc" is shown.
            if (detail.length() > 2) {
                errorMessage += "認證失敗, 已認證裝置數超過系統限制, 請刪除不必要的已認證裝置" + "\n\n( " + detail + " )";
            } else {
                errorMessage += "認證失敗, 已認證裝置數超過系統限制, 請刪除不必要的已認證裝置";
            }
        } else {
            errorMessage += "認證失敗, 請確認您的認證碼是否輸入正確";
        }
        builder.setMessage(errorMessage);

        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
