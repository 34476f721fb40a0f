/*
 * Parses one message's JSON and applies it to the mail view. It stores headers, reply and forward
 * bodies and message ids on the activity, fills the header views and loads the body into the
 * WebView. It also builds the attachment list and menu badge, and tiles a watermark when asked.
 * When serverVersion is above 1.26 it also reads the sender photo, the answered and forwarded
 * flags, and the prev/next uids that enable the navigation items. A JSONException at any step
 * stops everything after it, and the run touches views, so it must run on the UI thread.
 */
package com.norlerio.armorxmail.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.norlerio.armorxmail.R;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.joanzapata.iconify.widget.IconButton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MailviewLoadRunnable implements Runnable {
    /**
     * Supplies the header views (subject, from, to, cc, bcc, date) and, through activity, all the
     * state this runnable writes.
     */
    final MailviewActivity.MailviewCallbacks owner;
    /**
     * Raw message JSON, parsed again on every run.
     */
    final String json;

    MailviewLoadRunnable(final MailviewActivity.MailviewCallbacks owner, final String json) {
        this.owner = owner;
        this.json = json;
    }

    public void run() {
        String from;
        String plaintext;

        try {
            JSONObject jsonObject = new JSONObject(json);

            // optString returns "" for missing keys, so none of these fields is null afterwards;
            // to, cc and bcc get the same values again in the branches below.
            owner.activity.subject = jsonObject.optString("subject");
            owner.activity.from = jsonObject.optString("from");
            owner.activity.to = jsonObject.optString("to");
            owner.activity.cc = jsonObject.optString("cc");
            owner.activity.bcc = jsonObject.optString("bcc");

            owner.subjectView.setText(jsonObject.optString("subject"));
            owner.fromView.setText(jsonObject.optString("from"));
            // An empty "to" still shows the row, with the no-recipient text, while an empty cc or
            // bcc hides its row.
            if (jsonObject.optString("to").length() > 0) {
                owner.toLayout.setVisibility(View.VISIBLE);
                owner.toView.setVisibility(View.VISIBLE);
                owner.toView.setText(jsonObject.optString("to"));
                owner.activity.to = jsonObject.optString("to");
            } else {
                owner.toLayout.setVisibility(View.VISIBLE);
                owner.toView.setVisibility(View.VISIBLE);
                owner.toView.setText(owner.activity.getText(R.string.no_rcpt));
            }

            if (jsonObject.optString("cc").length() > 0) {
                owner.ccLayout.setVisibility(View.VISIBLE);
                owner.ccView.setVisibility(View.VISIBLE);
                owner.ccView.setText(jsonObject.optString("cc"));
                owner.activity.cc = jsonObject.optString("cc");
            } else {
                owner.ccLayout.setVisibility(View.GONE);
                owner.ccView.setVisibility(View.GONE);
            }

            if (jsonObject.optString("bcc").length() > 0) {
                owner.bccLayout.setVisibility(View.VISIBLE);
                owner.bccView.setVisibility(View.VISIBLE);
                owner.bccView.setText(jsonObject.optString("bcc"));
                owner.activity.bcc = jsonObject.optString("bcc");
            } else {
                owner.bccLayout.setVisibility(View.GONE);
                owner.bccView.setVisibility(View.GONE);
            }

            owner.dateView.setVisibility(View.VISIBLE);
            owner.dateView.setText(jsonObject.optString("date"));

            plaintext = jsonObject.optString("body");
            // Encoding the body as base64 lets loadData take the HTML without percent-escaping
            // characters such as '#' and '%'. getBytes uses the platform charset, which on Android
            // is UTF-8 and matches the declared charset.
            String encoded = Base64.encodeToString(plaintext.getBytes(),
                    Base64.NO_PADDING);

            // These stay "" when the server omits them; ids are kept as strings.
            owner.activity.replyBody = jsonObject.optString("reply_text_body");
            owner.activity.forwardBody = jsonObject.optString("fwd_text_body");
            owner.activity.messageId = jsonObject.optString("messageID");
            owner.activity.boxMessageId = jsonObject.optString("BOXMessageID");
            owner.activity.references = jsonObject.optString("references");
            owner.activity.inReplyTo = jsonObject.optString("in_reply_to");

            // Servers newer than 1.26 also send the photo, flags and navigation uids
            if (owner.activity.serverVersion > 1.26) {
                owner.activity.picture = jsonObject.optString("photo");
                byte[] decodeBytes = null;
                // decodeBytes stays null when decoding fails, but it is only read when picture is
                // non-empty.
                try {
                    decodeBytes = Base64.decode(owner.activity.picture, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    // not base64: the sender's letter shows instead
                    owner.activity.picture = "";
                }
                TextView letter = owner.activity.findViewById(R.id.contact_badge_text);
                ImageView image = owner.activity.findViewById(R.id.contact_badge_image);
                if (owner.activity.picture != null && owner.activity.picture.length() > 0) {
                    // Glide decodes the photo bytes, center-crops the image and hands the bitmap
                    // to RoundedBitmapTarget for the badge image. The color filter is then
                    // cleared, so a tint that the letter path may have set on this view does not
                    // cover the photo.
                    BitmapRequestBuilder<byte[], Bitmap> request = Glide.with(owner.activity.context)
                            .load(decodeBytes)
                            .asBitmap()
                            .centerCrop();
                    request.into(new RoundedBitmapTarget(this, image, image));

                    image.setColorFilter(null);
                    letter.setVisibility(View.GONE);
                } else {
                    image.setImageResource(R.drawable.bg_circle);
                    // Takes the first character after dropping '<', e.g. "<bob@x>" gives "B"; an
                    // empty sender shows no letter.
                    from = owner.activity.from.replace("<", "");
                    letter.setText(from.length() > 0 ? from.substring(0, 1).toUpperCase() : "");
                    // A color of zero or below is replaced by one that colorForName derives from
                    // the sender string.
                    image.setColorFilter(owner.activity.color <= 0 ? MainActivity.colorForName(owner.activity.from) : owner.activity.color);
                    letter.setVisibility(View.VISIBLE);
                }

                // Missing flags default to 0, and only the exact value 1 shows the answered or
                // forwarded mark.
                owner.activity.important = jsonObject.optInt("important", 0);
                owner.activity.answered = jsonObject.optInt("answered", 0);
                owner.activity.forwarded = jsonObject.optInt("forwarded", 0);

                if (owner.activity.answered == 1) {
                    owner.activity.findViewById(R.id.answered).setVisibility(View.VISIBLE);
                } else {
                    owner.activity.findViewById(R.id.answered).setVisibility(View.GONE);
                }

                if (owner.activity.forwarded == 1) {
                    owner.activity.findViewById(R.id.forwarded).setVisibility(View.VISIBLE);
                } else {
                    owner.activity.findViewById(R.id.forwarded).setVisibility(View.GONE);
                }

                owner.activity.firstMessageId = jsonObject.optString("first_uid");
                owner.activity.prevMessageId = jsonObject.optString("prev_uid");
                owner.activity.nextMessageId = jsonObject.optString("next_uid");
                owner.activity.lastMessageId = jsonObject.optString("last_uid");

                // A uid of "-1" means there is no neighbour in that direction; for example
                // prev_uid "-1" disables the previous item and "42" enables it.
                if (owner.activity.prevMessageId != null && !owner.activity.prevMessageId.equals("-1")) {
                    owner.activity
                            .setNavItemEnabled(R.id.mailview_nav_prev_message, true);
                } else {
                    owner.activity
                            .setNavItemEnabled(R.id.mailview_nav_prev_message, false);
                }

                if (owner.activity.nextMessageId != null && !owner.activity.nextMessageId.equals("-1")) {
                    owner.activity
                            .setNavItemEnabled(R.id.mailview_nav_next_message, true);
                } else {
                    owner.activity
                            .setNavItemEnabled(R.id.mailview_nav_next_message, false);
                }
            } else {
                // Older servers send no uids, so both navigation items are disabled.
                owner.activity.setNavItemEnabled(R.id.mailview_nav_prev_message, false);
                owner.activity.setNavItemEnabled(R.id.mailview_nav_next_message, false);
            }
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            owner.activity.webView.getSettings().setSupportZoom(true);
            owner.activity.webView.getSettings().setBuiltInZoomControls(true);
            owner.activity.webView.getSettings().setDisplayZoomControls(false);
            owner.activity.webView.loadData(encoded, "text/html; charset=UTF-8", "base64");

            // getJSONArray throws if "attachments" is missing or not an array, which skips the
            // rest of run, including hiding the progress view.
            JSONArray jsonArray = jsonObject.getJSONArray("attachments");
            owner.activity.attachmentList.clear();
            owner.activity.attachmentsText = "";

            if (jsonArray.length() > 0) {
                // attachmentsText keeps the whole raw array, inlined entries included, and state 1
                // records that the message listed at least one entry.
                owner.activity.attachmentsText = jsonObject.get("attachments").toString();
                owner.activity.attachmentState = 1;
                owner.activity.findViewById(R.id.mailview_attachment_layout)
                        .setVisibility(View.VISIBLE);
                owner.activity.layoutManager = new LinearLayoutManager(owner.activity.context);
                owner.activity.recyclerView = owner.activity
                        .findViewById(R.id.mailview_attachments);
                owner.activity.recyclerView.setLayoutManager(owner.activity.layoutManager);
                owner.activity.attachmentLayout = owner.activity
                        .findViewById(R.id.rl);
                owner.activity.recyclerView.setAdapter(owner.activity.attachmentAdapter);
                Integer attachmentCount = 0;

                // Entries whose "inlined" is exactly "1" are skipped. The rest are copied as
                // strings, with "" for missing keys.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject attachmentObject = jsonArray.getJSONObject(i);
                    if (!attachmentObject.optString("inlined").equals("1")) {
                        HashMap<String, String> attachment = new HashMap<>();
                        attachment.put("id", attachmentObject.optString("id"));
                        attachment.put("filename", attachmentObject.optString("filename"));
                        attachment.put("size", attachmentObject.optString("size"));
                        attachment.put("sizeraw", attachmentObject.optString("sizeraw"));
                        attachment.put("type", attachmentObject.optString("type"));
                        attachment.put("inline", attachmentObject.optString("inline"));
                        attachment.put("ext", attachmentObject.optString("ext"));
                        attachment.put("inlined", attachmentObject.optString("inlined"));
                        // Each entry goes to the front of attachments, which matches
                        // notifyItemInserted(0), but to the end of attachmentList, so the two
                        // orders differ. Entries A then B give attachments [B, A, ...] and
                        // attachmentList [A, B].
                        owner.activity.attachments.add(0, attachment);
                        owner.activity.attachmentList.add(attachment);
                        owner.activity.attachmentAdapter.notifyItemInserted(0);
                        attachmentCount++;
                    }
                }

                // For example, three entries with one inlined give a badge of "2". When every
                // entry is inlined the count is 0 and the panel is hidden, although
                // attachmentState stays 1 and the menu item keeps its earlier visibility.
                if (attachmentCount > 0) {
                    // The options menu must already exist, because menu is read without a null
                    // check.
                    MenuItem actionAttachment = owner.activity.menu.findItem(R.id.mailview_action_attachment);

                    actionAttachment.setVisible(true);
                    // The badge layout becomes the menu item's action view, and its icon and count
                    // text each get a listener built from this runnable.
                    MenuItemCompat.setActionView(actionAttachment, R.layout.badge_layout);
                    View actionView = MenuItemCompat.getActionView(actionAttachment);
                    IconButton attachmentIcon = (IconButton) actionView.findViewById(R.id.badge_icon_button);
                    TextView tv = (TextView) actionView.findViewById(R.id.badge_textView);
                    tv.setText(String.valueOf(attachmentCount));
                    actionAttachment.setEnabled(true);
                    attachmentIcon.setOnClickListener(new AttachmentBadgeClickListener(this));
                    tv.setOnClickListener(new AttachmentCountClickListener(this));
                } else {
                    View view = owner.activity.findViewById(R.id.mailview_attachment_layout);
                    view.setVisibility(View.GONE);
                }

            } else {
                // An empty array clears the attachment state and hides both the menu item and the
                // panel.
                owner.activity.attachmentState = 0;
                owner.activity.menu.findItem(R.id.mailview_action_attachment)
                        .setVisible(false);
                View view = owner.activity.findViewById(R.id.mailview_attachment_layout);
                view.setVisibility(View.GONE);
            }

            // Tile a text watermark behind the message body
            if (jsonObject.optString("withWaterMark").length() > 0 && jsonObject.optString("withWaterMark").equals("1")) {
                from = "";
                String waterMarkType = jsonObject.optString("waterMarkType");

                // Type "0" builds the text from the user's saved display name and email as "name
                // <email>". Types "2" and "3" use the server's waterMarkText, and any other type
                // leaves the text empty.
                if (waterMarkType.equals("0")) {
                    from = owner.activity.prefs.getString("displayname", "") + " <" + owner.activity.prefs.getString("email", "") + ">";
                } else if (waterMarkType.equals("2") || waterMarkType.equals("3")) {
                    from = jsonObject.optString("waterMarkText");
                }

                NestedScrollView scrollLayout = owner.activity.findViewById(
                        R.id.mailviewNestedScrollView);
                // The bundled bitmap is the base image that the watermark text is drawn onto and
                // then tiled.
                Bitmap bmWeb = BitmapFactory.decodeResource(owner.activity.getResources(), R.drawable.image_200x200_w);

                // The two trailing spaces pad each copy of the text.
                lib.image.watermark.text.WatermarkConfig wmBuilderWeb = new lib.image.watermark.text.WatermarkConfig(from + "  ");
                wmBuilderWeb.setPositionX(0.5);
                wmBuilderWeb.setPositionY(0.5);
                wmBuilderWeb.setTextColor(Color.LTGRAY);
                // Alpha 140 out of 255 makes the light grey text partly see-through.
                wmBuilderWeb.setTextAlpha(140);
                wmBuilderWeb.setRotation(0.0);
                wmBuilderWeb.setTextSize(8.0);
                lib.image.watermark.Watermark wmBuilder = lib.image.watermark.Watermark.create(owner.activity.context, bmWeb);
                wmBuilder.setTextConfig(wmBuilderWeb);
                wmBuilder.setTileMode(true);
                Bitmap btmpWebView = wmBuilder.build().getOutputImage();
                // The WebView background is made transparent so that the tiled bitmap set on the
                // scroll view behind it shows through.
                owner.activity.webView.setBackgroundColor(Color.TRANSPARENT);
                scrollLayout.setBackground(new BitmapDrawable(owner.activity.getResources(), btmpWebView));
            }

            // The progress view is hidden only when every earlier step has succeeded.
            owner.activity.progressView.setVisibility(View.GONE);
        } catch (final JSONException e) {
            // A parse failure is only logged; the views already updated keep their new values and
            // the rest stay as they were.
            Log.e(owner.activity.tag, "Json parsing error A: " + e.getMessage());
        }
    }
}
