package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.mail.attachment.AddressbookAdapter;
import app.model.AddressBookGroup;
import app.model.Contact;
import app.network.ApiClient;
import app.network.ApiService;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.helper.AesCrypto;
import com.norlerio.armorxmail.helper.ContactsDB;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通訊錄：個人 (user) 與公司 (ldap) 通訊錄、群組選擇、勾選聯絡人寄信
 */
public class AbookActivity extends AppCompatActivity {

    static String currentBook = "user";
    static Integer userSelectedIndex = 0;
    static Integer ldapSelectedIndex = 0;
    static JSONObject pendingJson;

    private static String logTag = AbookActivity.class.getSimpleName();
    List<AddressBookGroup> groups = new ArrayList<AddressBookGroup>();
    AddressbookFragment fragment;

    /**
     * 以 [@@] 串接欄位後加密，供 AE 參數使用
     */
    static String encryptRequest(String... fields) {
        String sText = "";
        for (String field : fields) {
            sText += field + "[@@]";
        }
        return AesCrypto.encrypt(MainActivity.decodeKey(MainActivity.KeySeed), MainActivity.decodeKey(MainActivity.CryptoKeys), sText);
    }

    static ApiService apiService() {
        ApiClient.BASE_URL = new MainActivity.Prefs().getString("url", "").replaceAll("/$", "") + "/";
        ApiClient.resetClient();
        return ApiClient.getClient().create(ApiService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.isScreenshotBlocked()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentBook = "user";
        userSelectedIndex = 0;
        ldapSelectedIndex = 0;
        fragment = new AddressbookFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        showBook("user");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.abook, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.abook_menu_user) {
            showBook("user");
        } else if (id == R.id.abook_menu_ldap) {
            showBook("ldap");
        } else if (id == R.id.abook_menu_group) {
            new BookSelector().show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 切換通訊錄：先取得該通訊錄的群組，再載入聯絡人
     */
    void showBook(String book) {
        currentBook = book;
        setTitle(book.equals("user") ? R.string.abook_personal : R.string.abook_directory);
        MainActivity.Prefs prefs = new MainActivity.Prefs();
        final String token = encryptRequest("addressbookgrouplist", prefs.getString("username", ""), prefs.getString("password", ""), book, "", "android");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AddressBookGroup> loaded = null;
                try {
                    loaded = apiService().getAddressbookGroup(token).execute().body();
                } catch (Exception e) {
                    Log.e(logTag, "addressbookgrouplist error: " + e.getMessage());
                }
                final List<AddressBookGroup> result = loaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groups.clear();
                        if (result != null) {
                            groups.addAll(result);
                        }
                        fragment.loadContacts();
                    }
                });
            }
        }).start();
    }

    /**
     * 目前選取的群組 qid；第 0 項為全部 ("")
     */
    String selectedGroup() {
        Integer index = currentBook.equals("user") ? userSelectedIndex : ldapSelectedIndex;
        return index > 0 && index <= groups.size() ? groups.get(index - 1).getQid() : "";
    }

    // 通訊錄 -> 撰信
    void composeTo(String recipients) {
        Intent intent = new Intent(this, MailComposeActivity.class);
        intent.putExtra("to", recipients);
        startActivity(intent);
    }

    /**
     * 群組選單：目前的群組以 AbookListAdapterWrapper 標示
     */
    class BookSelector implements DialogInterface.OnClickListener {
        void show() {
            List<String> names = new ArrayList<String>();
            names.add("全部");
            for (AddressBookGroup group : groups) {
                names.add(group.getName());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(AbookActivity.this);
            builder.setTitle(R.string.abook_group);
            builder.setAdapter(new AbookListAdapterWrapper(this, new ArrayAdapter<String>(AbookActivity.this, android.R.layout.simple_list_item_1, names)), this);
            builder.show();
        }

        public void onClick(DialogInterface dialog, int which) {
            if (currentBook.equals("user")) {
                userSelectedIndex = which;
            } else {
                ldapSelectedIndex = which;
            }
            fragment.loadContacts();
        }
    }

    public static class AddressbookFragment extends Fragment implements AddressbookAdapter.Listener, SwipeRefreshLayout.OnRefreshListener {
        AddressbookAdapter adapter;
        List<Contact> contacts = new ArrayList<Contact>();
        Context context;
        private SwipeRefreshLayout swipeRefreshLayout;
        private View sendButton;
        private ActionMode actionMode;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.abook_fragment, container, false);
            context = getActivity();
            swipeRefreshLayout = view.findViewById(R.id.abook_swipe_refresh);
            swipeRefreshLayout.setOnRefreshListener(this);
            sendButton = view.findViewById(R.id.abook_send);
            RecyclerView recyclerView = view.findViewById(R.id.abook_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new AddressbookAdapter(context, contacts, this);
            recyclerView.setAdapter(adapter);
            return view;
        }

        @Override
        public void onRefresh() {
            loadContacts();
        }

        /**
         * 由伺服器載入目前通訊錄與群組的聯絡人；取不到且有離線通訊錄權限時改讀本機快取
         */
        void loadContacts() {
            swipeRefreshLayout.setRefreshing(true);
            final MainActivity.Prefs prefs = new MainActivity.Prefs();
            final String group = ((AbookActivity) getActivity()).selectedGroup();
            final String token = encryptRequest("addressbooklist", prefs.getString("username", ""), prefs.getString("password", ""), currentBook, group, "", "", "android");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Contact> loaded = null;
                    try {
                        loaded = apiService().getAddressbook(token).execute().body();
                    } catch (Exception e) {
                        Log.e(logTag, "addressbooklist error: " + e.getMessage());
                    }
                    final List<Contact> result = loaded;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            File cache = context.getDatabasePath("addressbook.sqlite");
                            if (result != null) {
                                contacts.clear();
                                contacts.addAll(result);
                                adapter.refresh();
                            } else if (prefs.getString("accessOFFLINEDB", "0").equals("1") && cache.exists()) {
                                readCache(group);
                            } else {
                                Toast.makeText(context, "無法取得通訊錄", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }).start();
        }

        private void readCache(String group) {
            ContactsDB db = new ContactsDB(context);
            Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, username, email, photo, vcard, qid FROM contacts WHERE bookname = ? AND (? = '' OR qid = ?)", new String[]{currentBook, group, group});
            contacts.clear();
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.setId(cursor.getInt(0));
                contact.setUsername(cursor.getString(1));
                contact.setEmail(cursor.getString(2));
                contact.setPhoto(cursor.getString(3));
                contact.setVcard(cursor.getString(4));
                contact.setQid(cursor.getString(5));
                contact.setBookname(currentBook);
                contacts.add(contact);
            }
            cursor.close();
            db.close();
            adapter.refresh();
        }

        @Override
        public void onItemClick(int position) {
            if (actionMode != null) {
                adapter.toggleChecked(position);
                actionMode.setTitle(String.valueOf(adapter.getCheckedCount()));
            } else {
                Contact contact = contacts.get(position);
                Intent intent = new Intent(context, AbookContactViewActivity.class);
                intent.putExtra("id", contact.getId());
                intent.putExtra("mode", currentBook);
                intent.putExtra("username", contact.getUsername());
                startActivity(intent);
            }
        }

        @Override
        public void onItemLongClick(int position) {
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new AddressbookActionModeCallback());
            }
            onItemClick(position);
        }

        /**
         * 勾選模式：寄信給勾選的聯絡人，結束時清除勾選
         */
        class AddressbookActionModeCallback implements ActionMode.Callback {
            final AddressbookFragment fragment = AddressbookFragment.this;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.abook_action_mode, menu);
                sendButton.setOnClickListener(new AbookDeleteClickListener(this, mode));
                sendButton.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.abook_action_send && adapter.getCheckedCount() > 0) {
                    String recipients = "";
                    for (Integer position : adapter.getCheckedPositions()) {
                        recipients += contacts.get(position).getUsername() + "<" + contacts.get(position).getEmail() + ">,";
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setPositiveButton(getText(R.string.prompt_confirm), new AbookSendActionListener(this, mode, recipients));
                    builder.setNegativeButton(getText(R.string.prompt_cancel), new EmptyAbookDialogListener(this));
                    builder.setTitle("提示");
                    builder.setMessage("您確定寄送郵件給選擇的聯絡人?");
                    builder.create().show();
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                sendButton.setVisibility(View.GONE);
                getActivity().runOnUiThread(new AbookRefreshRunnable(this));
            }
        }
    }
}
