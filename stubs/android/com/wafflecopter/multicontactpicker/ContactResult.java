// Stands in for MultiContactPicker's ContactResult (com.wafflecopter.multicontactpicker): one picked contact.
package com.wafflecopter.multicontactpicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactResult implements Serializable {
    private final String displayName;
    private final ArrayList<String> phoneNumbers = new ArrayList<>();
    private final ArrayList<String> emails = new ArrayList<>();

    public ContactResult(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<String> getEmails() {
        return emails;
    }
}
