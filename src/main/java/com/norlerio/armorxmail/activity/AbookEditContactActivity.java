package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Contact;
import app.network.HttpServiceClient;

import com.norlerio.armorxmail.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 編輯個人通訊錄聯絡人：欄位取自聯絡人畫面最後顯示的 vCard (AbookActivity.pendingJson)
 */
public class AbookEditContactActivity extends AppCompatActivity {

    private static final String[] FIELDS = {"firstname", "surname", "organization", "department", "jobtitle", "phone:work", "mobile", "notes"};
    private static final int[] FIELD_IDS = {R.id.abook_edit_firstname, R.id.abook_edit_surname, R.id.abook_edit_organization, R.id.abook_edit_department, R.id.abook_edit_jobtitle, R.id.abook_edit_phone, R.id.abook_edit_mobile, R.id.abook_edit_notes};
    private String logTag = AbookEditContactActivity.class.getSimpleName();

    Contact contact;
    ImageView photoView;
    String photoName = "";
    byte[] photoData;
    Boolean photoCleared = Boolean.FALSE;
    Dialog clearDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.isScreenshotBlocked()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_abook_edit_contact);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contact = new Contact();
        contact.setId(getIntent().getIntExtra("id", 0));
        contact.setUsername(getIntent().getStringExtra("username"));
        contact.setBookname(getIntent().getStringExtra("mode"));
        setTitle(contact.getUsername());

        JSONObject vcard = AbookActivity.pendingJson;
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) findViewById(FIELD_IDS[i])).setText(vcard.optString(FIELDS[i]));
        }
        try {
            ((EditText) findViewById(R.id.abook_edit_email)).setText(new JSONArray(vcard.optString("email:work", "[]")).optString(0));
        } catch (JSONException e) {
            Log.e(logTag, "email:work: " + e.getMessage());
        }

        photoView = findViewById(R.id.abook_edit_photo);
        String photo = vcard.optString("photo");
        if (photo.length() > 0) {
            try {
                photoData = Base64.decode(photo, Base64.DEFAULT);
                photoView.setImageBitmap(BitmapFactory.decodeByteArray(photoData, 0, photoData.length));
            } catch (IllegalArgumentException e) {
                // not base64: no photo is shown
            }
        }
        photoView.setOnClickListener(new EditContactListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.abook_edit_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.abook_edit_save) {
            save();
        } else if (id == R.id.abook_edit_cancel || id == android.R.id.home) {
            EditPromptHandler handler = new EditPromptHandler(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("確定放棄編輯?");
            builder.setPositiveButton(getText(R.string.prompt_confirm), handler);
            builder.setNegativeButton(getText(R.string.prompt_cancel), new AbookEditContactCancelListener(handler));
            builder.show();
        }
        return true;
    }

    /**
     * 送出編輯後的欄位 (SAVE_VCARD_RAW)；清除的照片以空字串送出
     */
    private void save() {
        JSONObject edited = new JSONObject();
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                edited.put(FIELDS[i], ((EditText) findViewById(FIELD_IDS[i])).getText().toString());
            }
            edited.put("email:work", new JSONArray().put(((EditText) findViewById(R.id.abook_edit_email)).getText().toString()).toString());
            if (photoCleared) {
                edited.put("photo", "");
            }
        } catch (JSONException e) {
            Log.e(logTag, "edit json: " + e.getMessage());
        }

        MainActivity.Prefs prefs = new MainActivity.Prefs();
        final String url = prefs.getString("url", "") + "/box_mobileapi";
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("AE", AbookActivity.encryptRequest("addressbooksavecontact", prefs.getString("username", ""), prefs.getString("password", ""), contact.getBookname(), String.valueOf(contact.getId()), "", "android"));
        params.put("SAVE_VCARD_RAW", edited.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new HttpServiceClient().makeServiceCall(url, params);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject reply = new JSONObject();
                        if (result != null) {
                            try {
                                reply = new JSONObject(result);
                            } catch (JSONException e) {
                                Log.e(logTag, "addressbooksavecontact: " + result);
                            }
                        }
                        if (reply.optString("responseCODE").equals("OK")) {
                            Toast.makeText(AbookEditContactActivity.this, "聯絡人已儲存", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(AbookEditContactActivity.this, "儲存失敗 " + reply.optString("responseDATA"), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 點選照片：詢問是否清除
     */
    static class EditContactListener implements View.OnClickListener {
        final AbookEditContactActivity activity;

        EditContactListener(AbookEditContactActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示");
            builder.setMessage("確定清除圖片?");
            builder.setPositiveButton(activity.getText(R.string.prompt_confirm), new ClearImageListener(this));
            builder.setNegativeButton(activity.getText(R.string.prompt_cancel), null);
            activity.clearDialog = builder.show();
        }
    }

    /**
     * 放棄編輯的確認：確定則關閉畫面，不送出任何變更
     */
    static class EditPromptHandler implements DialogInterface.OnClickListener {
        final AbookEditContactActivity activity;

        EditPromptHandler(AbookEditContactActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }
}
