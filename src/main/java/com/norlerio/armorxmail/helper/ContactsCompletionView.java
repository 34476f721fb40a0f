/*
 * Token input for email contacts. Each completed token is drawn with an inflated person layout
 * showing its name and address, and the current token list is read straight from the spans in the
 * text. Free text that was not picked from the suggestions becomes a contact as well.
 */
package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlerio.armorxmail.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class ContactsCompletionView extends TokenCompleteTextView<EmailContact> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(EmailContact person) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so layout params are resolved; attachToRoot false keeps the
        // token view out of the hierarchy.
        final View view = l.inflate(R.layout.person_layout, (ViewGroup) getParent(), false);

        ((TextView) view.findViewById(R.id.name)).setText(person.getName());
        ((TextView) view.findViewById(R.id.email)).setText(person.getEmail());
        return view;
    }

    /** The tokens now in the text; the base list misses those made after a setText replaced the text. */
    @Override
    public List<EmailContact> getObjects() {
        List<EmailContact> contacts = new ArrayList<>();
        for (TokenImageSpan span : getText().getSpans(0, getText().length(), TokenImageSpan.class)) {
            contacts.add(span.getToken());
        }
        return contacts;
    }

    @Override
    protected EmailContact defaultObject(String completionText) {
        int index = completionText.indexOf('@');
        EmailContact p;
        if (index == -1) {
            p = new EmailContact(completionText, completionText.replace(" ", "") + "@example.com");
        } else {
            p = new EmailContact(completionText.substring(0, index), completionText);
        }
        return p;
    }
}
