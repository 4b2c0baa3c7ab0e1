/*
 * Checks that an image picked from the gallery ends up as the sign-up avatar. The test hosts the
 * sign-up fragment in a ThemedActivity, taps the avatar button, picks the chooser dialog's second
 * entry and expects a gallery pick intent. It then answers that intent with a small PNG file and
 * waits for the avatar to show and for the button to read the change-avatar title.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment;
import com.lannoren.server.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseImageTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aPickedGalleryImageReachesTheSignUpAvatar() throws Exception {
        // Granted before the activity starts, so the screen runs with storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ThemedActivity signUp = Robolectric.buildActivity(ThemedActivity.class, ThemedActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                LoginSignUpFragment.class.getName(), LoginSignUpFragment.Companion.newInstance(null, null, null).getArguments())).setup().get();
        signUp.findViewById(R.id.btnAvatar).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, the one expected to start the gallery pick.
        chooser.getListView().performItemClick(null, 1, 1);

        Intent pick = shadowOf(signUp).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // A real 4 by 4 PNG in the cache directory, so the returned file URI points at decodable
        // image data.
        File picture = File.createTempFile("picked", ".png", signUp.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The result of this wait is unused; the next assertion fails if the avatar has not shown
        // within 2000.
        Host.runUntil(() -> signUp.findViewById(R.id.ivAvatar).getVisibility() == View.VISIBLE, 2000);
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.ivAvatar).getVisibility());
        assertEquals(signUp.getString(R.string.button_edit_text_change_avatar_title), ((android.widget.Button) signUp.findViewById(R.id.btnAvatar)).getText().toString());
    }
}
