/*
 * Shares content through the system share chooser. loadAndSharePicture downloads an image with
 * Glide and writes it as a JPEG file in the app's pictures folder. It then shares that file
 * through the FileProvider authority from ChooseImageHelper, showing the fragment's progress
 * indicator while this runs. shareText sends plain text.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class ShareUtils {

    private static final int MAX_DESCRIPTION_LENGTH = 160;
    private static final String IMAGE_MIME_TYPE = "image/*";

    /**
     * The fragment is held through a WeakReference, so a download that is still running does not
     * keep a closed fragment in memory.
     */
    public static void loadAndSharePicture(final BaseAppFragment fragment, String imageUrl){
        final WeakReference<BaseAppFragment> fragmentRef = new WeakReference<>(fragment);

        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(IMAGE_MIME_TYPE);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.startProgress();
        // The progress shown here is stopped in onResourceReady, or in onLoadFailed if the load
        // fails.
        Glide.with(fragment).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                FileOutputStream out = null;
                BaseAppFragment baseFragment = fragmentRef.get();
                try {
                    Context context = baseFragment.getActivity();
                    File root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File photo = File.createTempFile("" + System.currentTimeMillis(), ChooseImageHelper.JPG, root);
                    // The bitmap is written at quality 100 into a new temp file. The chooser
                    // receives a content URI for that file, not a file path.
                    out = new FileOutputStream(photo);
                    resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    Uri outputFileUri = FileProvider.getUriForFile(context, ChooseImageHelper.FILE_PROVIDER_AUTHORITY, photo);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.showError(baseFragment != null ? baseFragment.getActivity() : null, R.string.error_unknown);
                } finally {
                    try {
                        // stopProgress runs in finally, so the progress indicator ends whether the
                        // share started or failed. The stream is closed after that.
                        baseFragment.stopProgress(false);
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // The fragment may already be gone when the load fails, so the progress is only
                // stopped when it still exists.
                BaseAppFragment baseFragment = fragmentRef.get();
                if (baseFragment != null) {
                    baseFragment.stopProgress(false);
                }
            }
        });
    }

    private static final String SHARE_ITEM_FACEBOOK = "Facebook";
    private static final String SHARE_ITEM_INSTAGRAM = "Instagram";
    private static final String URL_INSTAGRAM_ANDROID = "https://play.google.com/store/apps/details?id=com.instagram.android";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * Sends the text as a plain-text ACTION_SEND intent inside a chooser, so the user picks the
     * app each time.
     */
    public static void shareText(Context context, String text){
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
    }
}
