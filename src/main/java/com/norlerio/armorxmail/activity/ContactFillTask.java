/*
 * Walks a JSON array of contact entries and fills the text views of one contact-view holder from
 * each entry. It reads the entry's vCard JSON, or its full directory JSON when the vCard string is
 * empty. Each phone, email or address it fills gets a click listener built with that value, and a
 * count of filled fields is raised on the activity for the company or the personal section.
 * Address fields also look up a map fragment and request its map through the activity's callbacks.
 * Photos are Base64-decoded, kept on the activity and loaded with Glide into the profile icon. At
 * the end of each entry the progress view is hidden and any section with a positive count is
 * shown.
 */
package com.norlerio.armorxmail.activity;

import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerio.armorxmail.R;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every entry writes into the same holder, so a later entry overwrites the fields it has, and it
 * leaves any field it lacks as an earlier entry or the layout set it.
 */
class ContactFillTask implements Runnable {

    final AbookContactViewActivity.ContactViewHolder holder;
    /**
     * Same object as holder; the one constructor argument fills both fields.
     */
    final AbookContactViewActivity.ContactViewHolder owner;
    /**
     * Each element is read as an object with the string fields vcard_data and fulldata.
     */
    final JSONArray contacts;

    ContactFillTask(AbookContactViewActivity.ContactViewHolder holder, JSONArray contacts) {
        this.holder = holder;
        this.owner = holder;
        this.contacts = contacts;
    }

    /**
     * Entries are handled in array order. A failure inside one entry's parsing is logged, and the
     * loop goes on with the next entry.
     */
    public void run() {
        // companyFieldCount and personFieldCount count the fields shown in the company and the
        // personal section. Neither is reset here, so the counts carry across entries and across
        // runs.
        for (int i = 0; i < this.contacts.length(); ++i) {
            // The activity is read through the holder on each pass; every counter, map fragment
            // and photo field below lives on it.
            AbookContactViewActivity activity = this.holder.activity;
            String vcardData;
            String fullData;
            try {
                JSONObject entry = this.contacts.getJSONObject(i);
                // optString gives an empty string for a missing key, so an entry without
                // vcard_data falls through to fulldata, and one with neither fills nothing.
                vcardData = entry.optString("vcard_data");
                fullData = entry.optString("fulldata");
            } catch (JSONException e) {
                e.printStackTrace();
                activity.progressView.setVisibility(View.GONE);
                continue;
            }

            // vCard data takes precedence over the full directory data
            if (vcardData.length() > 0) {
                try {
                    JSONObject vcard = new JSONObject(vcardData);
                    // The parsed vCard goes into a static field of AbookActivity, and each entry
                    // that has vCard data overwrites it.
                    AbookActivity.pendingJson = vcard;
                    // The name is set only when a first name or a surname is present. With a
                    // surname it is first name, a space, then surname; trim drops the leading
                    // space when the first name is empty, so "" and "Lee" give "Lee".
                    if (vcard.optString("firstname").length() > 0 || vcard.optString("surname").length() > 0) {
                        String name;
                        if (vcard.optString("surname").length() > 0) {
                            name = vcard.optString("firstname") + " " + vcard.optString("surname");
                        } else {
                            name = vcard.optString("firstname");
                        }

                        this.holder.nameView.setText(name.trim());
                        // -12303292 is 0xFF444444, the value of Color.DKGRAY, used for the plain
                        // text fields here; addresses use Color.BLUE (-16776961).
                        this.holder.nameView.setTextColor(-12303292);
                    }

                    if (vcard.optString("organization").length() > 0) {
                        this.holder.organizationView.setText(vcard.optString("organization"));
                        this.holder.organizationView.setTextColor(-12303292);
                    }

                    if (vcard.optString("department").length() > 0) {
                        this.holder.departmentView.setText(vcard.optString("department"));
                        this.holder.departmentView.setTextColor(-12303292);
                    }

                    if (vcard.optString("jobtitle").length() > 0) {
                        this.holder.jobTitleView.setText(vcard.optString("jobtitle"));
                        this.holder.jobTitleView.setTextColor(-12303292);
                    }

                    if (vcard.optString("email:work").length() > 0) {
                        // email:work holds a JSON array string, and only its first element is
                        // shown. An empty array shows none.
                        JSONArray workEmails = new JSONArray(vcard.optString("email:work"));
                        String workEmail = workEmails.optString(0);
                        if (workEmail.length() > 0) {
                            this.holder.emailView.setText(workEmail);
                            this.holder.emailView.setTextColor(-16776961);
                            // Each filled company field raises companyFieldCount so the
                            // company section becomes visible.
                            activity.companyFieldCount = activity.companyFieldCount + 1;
                            // The listener is given the shown work address, not the raw array
                            // string.
                            this.holder.emailView.setOnClickListener(new ComposeToClickListener(this, workEmail));
                        }
                    }

                    if (vcard.optString("phone:work").length() > 0) {
                        this.holder.phoneView.setText(vcard.optString("phone:work"));
                        this.holder.phoneView.setTextColor(-12303292);
                        activity.companyFieldCount = activity.companyFieldCount + 1;
                        String workPhone = vcard.optString("phone:work");
                        // The listener gets the number exactly as the vCard holds it.
                        this.holder.phoneView.setOnClickListener(new FolderClickListener(this, workPhone));
                    }

                    if (vcard.optString("phone:workfax").length() > 0) {
                        this.holder.faxView.setText(vcard.optString("phone:workfax"));
                        this.holder.faxView.setTextColor(-12303292);
                        activity.companyFieldCount = activity.companyFieldCount + 1;
                        String workFax = vcard.optString("phone:workfax");
                        this.holder.faxView.setOnClickListener(new FolderItemClickListener(this, workFax));
                    }

                    if (vcard.optString("mobile").length() > 0) {
                        this.holder.mobileView.setText(vcard.optString("mobile"));
                        this.holder.mobileView.setTextColor(-12303292);
                        activity.companyFieldCount = activity.companyFieldCount + 1;
                        String mobile = vcard.optString("mobile");
                        this.holder.mobileView.setOnClickListener(new MailItemClickListener(this, mobile));
                    }

                    if (vcard.optString("address:work").length() > 0) {
                        // the address object may come wrapped in a JSON array
                        JSONObject workAddress = new JSONObject(vcard.optString("address:work").toString().replace("[", "").replace("]", ""));
                        // An empty object, such as "{}" or "[{}]", shows the raw vCard string
                        // instead of a formatted address.
                        if (workAddress.length() <= 0) {
                            this.holder.companyAddressView.setText(vcard.optString("address:work"));
                        } else if (workAddress.optString("street").length() > 0) {
                            // The parts are joined in the order zipcode, country, region,
                            // locality, street. A part is skipped only when optString returns the
                            // literal "null", which it does for a JSON null value; an absent key
                            // gives "" and leaves a doubled space inside the text.
                            String zipcode = workAddress.optString("zipcode");
                            String country = workAddress.optString("country");
                            String region = workAddress.optString("region");
                            String locality = workAddress.optString("locality");
                            String street = workAddress.optString("street");
                            String address = "";
                            if (!zipcode.equals("null")) {
                                address = "" + zipcode;
                            }

                            if (!country.equals("null")) {
                                address = address + " " + country;
                            }

                            if (!region.equals("null")) {
                                address = address + " " + region;
                            }

                            if (!locality.equals("null")) {
                                address = address + " " + locality;
                            }

                            if (!street.equals("null")) {
                                address = address + " " + street;
                            }

                            // For example, zipcode null, country "C", region null, locality "L"
                            // and street "S" build " C L S", which trim turns into "C L S".
                            this.holder.companyAddressView.setText(address.trim());
                        }

                        this.holder.companyAddressView.setTextColor(-12303292);
                        // The fragment is looked up again for each entry with a work address. If
                        // it were absent, the null dereference would throw inside this try and be
                        // logged by the general catch.
                        activity.companyMapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactview_company_googlemap);
                        activity.companyMapFragment.getMapAsync(activity.companyMapCallback());
                        // The address counts toward the company section even when its text was
                        // left unchanged.
                        activity.companyFieldCount = activity.companyFieldCount + 1;
                    }

                    if (vcard.optString("email:home").length() > 0) {
                        JSONArray homeEmails = new JSONArray(vcard.optString("email:home"));
                        String homeEmail = homeEmails.optString(0);
                        if (homeEmail.length() > 0) {
                            this.holder.homeEmailView.setText(homeEmail);
                            this.holder.homeEmailView.setTextColor(-16776961);
                            // Home fields raise personFieldCount, which reveals the personal section.
                            activity.personFieldCount = activity.personFieldCount + 1;
                            // Home email gets its own listener class, built with the shown
                            // address.
                            this.holder.homeEmailView.setOnClickListener(new ComposeAddressClickListener(this, homeEmail));
                        }
                    }

                    if (vcard.optString("phone:home").length() > 0) {
                        this.holder.homePhoneView.setText(vcard.optString("phone:home"));
                        this.holder.homePhoneView.setTextColor(-12303292);
                        activity.personFieldCount = activity.personFieldCount + 1;
                        String homePhone = vcard.optString("phone:home");
                        this.holder.homePhoneView.setOnClickListener(new MailOpenClickListener(this, homePhone));
                    }

                    if (vcard.optString("phone:homefax").length() > 0) {
                        this.holder.homeFaxView.setText(vcard.optString("phone:homefax"));
                        this.holder.homeFaxView.setTextColor(-12303292);
                        activity.personFieldCount = activity.personFieldCount + 1;
                        String homeFax = vcard.optString("phone:homefax");
                        this.holder.homeFaxView.setOnClickListener(new ThreadClickListener(this, homeFax));
                    }

                    if (vcard.optString("address:home").length() > 0) {
                        // Same bracket stripping as the work address, but the branches are ordered
                        // the other way round; the result matches: an empty object shows the raw
                        // string, and an object without a street sets no text.
                        JSONObject homeAddress = new JSONObject(vcard.optString("address:home").toString().replace("[", "").replace("]", ""));
                        if (homeAddress.length() > 0) {
                            if (homeAddress.optString("street").length() > 0) {
                                String zipcode = homeAddress.optString("zipcode");
                                String country = homeAddress.optString("country");
                                String region = homeAddress.optString("region");
                                String locality = homeAddress.optString("locality");
                                String street = homeAddress.optString("street");
                                String address = "";
                                if (!zipcode.equals("null")) {
                                    address = "" + zipcode;
                                }

                                if (!country.equals("null")) {
                                    address = address + " " + country;
                                }

                                if (!region.equals("null")) {
                                    address = address + " " + region;
                                }

                                if (!locality.equals("null")) {
                                    address = address + " " + locality;
                                }

                                if (!street.equals("null")) {
                                    address = address + " " + street;
                                }

                                this.holder.homeAddressView.setText(address.trim());
                            }
                        } else {
                            this.holder.homeAddressView.setText(vcard.optString("address:home"));
                        }

                        this.holder.homeAddressView.setTextColor(-12303292);
                        // The personal map is requested the same way as the company map, through
                        // the activity's person callback.
                        activity.personMapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactview_person_googlemap);
                        activity.personMapFragment.getMapAsync(activity.personMapCallback());
                        activity.personFieldCount = activity.personFieldCount + 1;
                    }

                    if (vcard.optString("notes").length() > 0) {
                        this.holder.notesView.setText(vcard.optString("notes"));
                        this.holder.notesView.setTextColor(-12303292);
                        // Notes reveal their own layout directly instead of going through the
                        // section counters.
                        this.holder.notesLayout.setVisibility(View.VISIBLE);
                    }

                    if (vcard.optString("photo").length() > 0) {
                        String photo = vcard.optString("photo");
                        if (photo != null && photo.length() > 0) {
                            TextView iconText = activity.findViewById(R.id.contactview_icon_text);
                            ImageView iconProfile = activity.findViewById(R.id.contactview_icon_profile);
                            // Invalid input throws
                            // IllegalArgumentException, which the Exception catch below absorbs.
                            byte[] photoBytes = Base64.decode(photo, Base64.DEFAULT);
                            // The decoded bytes are kept on the activity as well as loaded into
                            // the icon.
                            activity.photoBytes = photoBytes;
                            // The text placeholder is hidden and any tint on the profile icon is
                            // removed, so the loaded photo replaces them.
                            iconText.setVisibility(View.GONE);
                            iconProfile.setColorFilter(null);
                            // Glide decodes the byte array as a bitmap, centre-crops it and
                            // delivers it to a target that wraps the profile icon.
                            com.bumptech.glide.BitmapTypeRequest<byte[]> request = com.bumptech.glide.Glide.with(activity.context).load(photoBytes).asBitmap();
                            request.centerCrop();
                            request.into(new BitmapViewTarget(this, iconProfile, iconProfile));
                            // The profile icon gets a click listener only when a photo was
                            // decoded.
                            iconProfile.setOnClickListener(new RefreshClickListener(this));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fullData.length() > 0) {
                try {
                    JSONObject full = new JSONObject(fullData);
                    if (full.optString("organization").length() > 0) {
                        this.holder.organizationView.setText(full.optString("organization"));
                        this.holder.organizationView.setTextColor(-12303292);
                    }

                    if (full.optString("department").length() > 0) {
                        this.holder.departmentView.setText(full.optString("department"));
                        this.holder.departmentView.setTextColor(-12303292);
                    }

                    if (full.optString("jobtitle").length() > 0) {
                        this.holder.jobTitleView.setText(full.optString("jobtitle"));
                        this.holder.jobTitleView.setTextColor(-12303292);
                    }

                    if (full.optString("phone").length() > 0) {
                        // telephoneextension holds a JSON object string whose key "0" is the
                        // extension. For example, phone "5551234" with {"0":"12"} shows "5551234
                        // #12".
                        String extension = full.optString("telephoneextension");
                        if (extension.length() > 0) {
                            JSONObject extensionJson = new JSONObject(extension);
                            // If an extension string exists but key "0" is empty, the phone text
                            // is not set, though the colour, count and listener still are.
                            if (extensionJson.optString("0").length() > 0) {
                                this.holder.phoneView.setText(full.optString("phone") + " #" + extensionJson.optString("0"));
                            }
                        } else {
                            this.holder.phoneView.setText(full.optString("phone"));
                        }

                        this.holder.phoneView.setTextColor(-12303292);
                        activity.companyFieldCount = activity.companyFieldCount + 1;
                        String phone = full.optString("phone");
                        // The listener gets the phone number without the extension.
                        this.holder.phoneView.setOnClickListener(new SenderAddressClickListener(this, phone));
                    }

                    if (full.optString("fax").length() > 0) {
                        this.holder.faxView.setText(full.optString("fax"));
                        this.holder.faxView.setTextColor(-12303292);
                        activity.companyFieldCount = activity.companyFieldCount + 1;
                        String fax = full.optString("fax");
                        this.holder.faxView.setOnClickListener(new RecipientAddressClickListener(this, fax));
                    }

                    if (full.optString("mobile").length() > 0) {
                        this.holder.mobileView.setText(full.optString("mobile"));
                        this.holder.mobileView.setTextColor(-12303292);
                        activity.companyFieldCount = activity.companyFieldCount + 1;
                        String mobile = full.optString("mobile");
                        this.holder.mobileView.setOnClickListener(new CcAddressClickListener(this, mobile));
                    }

                    if (full.optString("companypostaladdress").length() > 0) {
                        // The directory postal address is shown as given, with no parsing.
                        this.holder.companyAddressView.setText(full.optString("companypostaladdress"));
                        this.holder.companyAddressView.setTextColor(-12303292);
                        activity.companyMapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactview_company_googlemap);
                        activity.companyMapFragment.getMapAsync(activity.companyMapCallback());
                        activity.companyFieldCount = activity.companyFieldCount + 1;
                    }

                    if (full.optString("mail").length() > 0) {
                        // mail is a JSON object string, and only the value under key "1" is used,
                        // as the personal email.
                        JSONObject mail = new JSONObject(full.optString("mail"));
                        if (mail.optString("1").length() > 0) {
                            this.holder.homeEmailView.setText(mail.optString("1"));
                            this.holder.homeEmailView.setTextColor(-16776961);
                            activity.personFieldCount = activity.personFieldCount + 1;
                            String homeEmail = mail.optString("1");
                            this.holder.homeEmailView.setOnClickListener(new ReplyAddressClickListener(this, homeEmail));
                        }
                    }

                    if (full.optString("homephone").length() > 0) {
                        this.holder.homePhoneView.setText(full.optString("homephone"));
                        this.holder.homePhoneView.setTextColor(-12303292);
                        activity.personFieldCount = activity.personFieldCount + 1;
                        String homePhone = full.optString("homephone");
                        this.holder.homePhoneView.setOnClickListener(new BccAddressClickListener(this, homePhone));
                    }

                    if (full.optString("homefax").length() > 0) {
                        this.holder.homeFaxView.setText(full.optString("homefax"));
                        this.holder.homeFaxView.setTextColor(-12303292);
                        activity.personFieldCount = activity.personFieldCount + 1;
                        String homeFax = full.optString("homefax");
                        this.holder.homeFaxView.setOnClickListener(new ForwardAddressClickListener(this, homeFax));
                    }

                    if (full.optString("homepostaladdress").length() > 0) {
                        this.holder.homeAddressView.setText(full.optString("homepostaladdress"));
                        this.holder.homeAddressView.setTextColor(-12303292);
                        activity.personMapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactview_person_googlemap);
                        activity.personMapFragment.getMapAsync(activity.personMapCallback());
                        activity.personFieldCount = activity.personFieldCount + 1;
                    }

                    if (full.optString("jpegphoto").length() > 0) {
                        String photo = full.optString("jpegphoto");
                        if (photo != null && photo.length() > 0) {
                            TextView iconText = activity.findViewById(R.id.contactview_icon_text);
                            ImageView iconProfile = activity.findViewById(R.id.contactview_icon_profile);
                            // Bad Base64 throws IllegalArgumentException, which the multi-catch
                            // below logs.
                            byte[] photoBytes = Base64.decode(photo, Base64.DEFAULT);
                            activity.photoBytes = photoBytes;
                            iconText.setVisibility(View.GONE);
                            iconProfile.setColorFilter(null);
                            com.bumptech.glide.BitmapTypeRequest<byte[]> request = com.bumptech.glide.Glide.with(activity.context).load(photoBytes).asBitmap();
                            request.centerCrop();
                            request.into(new ThumbnailViewTarget(this, iconProfile, iconProfile));
                            iconProfile.setOnClickListener(new ActionClickListener(this));
                        }
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // Runs for every parsed entry, whichever branch filled it.
            activity.progressView.setVisibility(View.GONE);
            // Sections are only ever made visible here, never hidden again, so one field in any
            // entry keeps its section shown.
            if (activity.companyFieldCount > 0) {
                activity.companyDatas.setVisibility(View.VISIBLE);
            }

            if (activity.personFieldCount > 0) {
                activity.personDatas.setVisibility(View.VISIBLE);
            }
        }
    }
}
