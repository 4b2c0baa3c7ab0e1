// Stands in for MultiContactPicker (com.wafflecopter.multicontactpicker): offers the device's contacts, hands back the picked ones.
package com.wafflecopter.multicontactpicker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiContactPicker {
    /** The extra holding the contacts: offered ones in the picker's intent, picked ones in its result. */
    public static final String EXTRA_CONTACTS = "com.wafflecopter.multicontactpicker.CONTACTS";
    public static final int FILTER_EMAIL = 1;
    public static final int FILTER_PHONE = 2;

    public static class Builder {
        private final Fragment fragment;
        private int filter;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        /** FILTER_EMAIL or FILTER_PHONE offers only contacts with an e-mail address or a phone number. */
        public Builder filter(int filter) {
            this.filter = filter;
            return this;
        }

        public void showPickerForResult(int requestCode) {
            // Unlike the library, which opens its own picker activity, this stub starts an intent
            // named after the class and reads the contacts itself.
            Intent intent = new Intent(MultiContactPicker.class.getName());
            intent.putExtra(EXTRA_CONTACTS, readContacts(fragment.getActivity(), filter));
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /** Contacts with their phone numbers and e-mail addresses, in the order the contacts provider gives. */
    private static ArrayList<ContactResult> readContacts(Context context, int filter) {
        Map<Long, ContactResult> contacts = new LinkedHashMap<>();
        try (Cursor c = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1},
                Data.MIMETYPE + " IN (?, ?)", new String[]{Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE}, Data.DISPLAY_NAME)) {
            while (c != null && c.moveToNext()) {
                ContactResult contact = contacts.computeIfAbsent(c.getLong(0), id -> new ContactResult(c.getString(1)));
                (Phone.CONTENT_ITEM_TYPE.equals(c.getString(2)) ? contact.getPhoneNumbers() : contact.getEmails()).add(c.getString(3));
            }
        }
        ArrayList<ContactResult> offered = new ArrayList<>();
        for (ContactResult contact : contacts.values()) {
            if (filter == FILTER_EMAIL ? !contact.getEmails().isEmpty() : filter != FILTER_PHONE || !contact.getPhoneNumbers().isEmpty()) {
                offered.add(contact);
            }
        }
        return offered;
    }

    @SuppressWarnings("unchecked")
    public static List<ContactResult> obtainResult(Intent data) {
        List<ContactResult> picked = (List<ContactResult>) data.getSerializableExtra(EXTRA_CONTACTS);
        return picked != null ? picked : new ArrayList<>();
    }
}
