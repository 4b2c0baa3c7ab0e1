/*
 * Runs the notificator gadget (id 111) from template list to sent SMS: templates load from the
 * server, clicking one starts a send screen, the SMS button asks MultiContactPicker for contacts,
 * and the picked numbers go into an SMSTO intent. The test then polls the server through the app's
 * api until the send appears in the notificator log.
 */
package com.lannoren.appmakerstorenative.gadgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.notificator.NotificatorMainFragment;
import com.lannoren.appmakerstorenative.gadgets.notificator.model.NotificatorLog;
import com.lannoren.server.Host;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void sendsATemplateBySmsToTwoPickedContactsAndLogsIt() {
        UserToken.saveUserToken("demo-token-1");
        Application app = RuntimeEnvironment.getApplication();
        Bundle args = new Bundle();
        args.putLong("gadget_id", 111);
        GadgetActivity list = Robolectric.buildActivity(GadgetActivity.class,
                GadgetActivity.getStartIntent(app, NotificatorMainFragment.class.getName(), args)).setup().get();
        ListView templates = list.findViewById(R.id.lvTemplates);
        // The templates load in the background, so the test polls until the adapter is set and
        // holds two.
        assertTrue(Host.runUntil(() -> templates.getAdapter() != null && templates.getAdapter().getCount() == 2, 5000));
        // performItemClick with a null view picks position 0, id 0.
        templates.performItemClick(null, 0, 0);

        // The send screen runs in a ThemedActivity built from the intent that the list activity
        // started.
        Activity send = Robolectric.buildActivity(ThemedActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Come and taste our new menu!", ((TextView) send.findViewById(R.id.tvText)).getText().toString());
        // The contacts permission is granted before the click so that the click goes on to start
        // the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        send.findViewById(R.id.btnSendSms).performClick();
        Intent picker = shadowOf(send).getNextStartedActivityForResult().intent;
        ArrayList<ContactResult> picked = new ArrayList<>();
        for (String name : new String[]{"Ann", "Bob"}) {
            ContactResult contact = new ContactResult(name);
            contact.getPhoneNumbers().add(name.equals("Ann") ? "+4911" : "+4922");
            picked.add(contact);
        }
        // Feeds the picker's result back as two contacts, Ann with +4911 and Bob with +4922.
        shadowOf(send).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(MultiContactPicker.EXTRA_CONTACTS, picked));

        Intent sms = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The numbers follow smsto: in pick order, joined with ";".
        assertEquals("smsto:+4911;+4922", sms.getDataString());
        assertEquals("Come and taste our new menu!", sms.getStringExtra("sms_body"));
        // A one-slot array lets the lambda keep the last fetched list for the checks after the
        // wait.
        List<NotificatorLog>[] logs = new List[1];
        assertTrue(Host.runUntil(() -> (logs[0] = AMSApplication.get(app).getApiComponent().getApi().getAllNotificatorLogs(111, 1, 10)).size() == 1, 5000));
        assertEquals("sms", logs[0].get(0).getSubtype());
        // Recipients are stored as the contact names joined with ", ".
        assertEquals("Ann, Bob", logs[0].get(0).getRecipients());
    }
}
