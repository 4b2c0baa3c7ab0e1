/*
 * Lets the user take a photo or pick one from the gallery, and turns the result into a file path.
 * It works from either a fragment or an activity. Permission requests and activity launches go
 * through whichever host it was given. The host must pass its onRequestPermissionsResult and
 * onActivityResult calls on to this helper: a granted permission starts the pending action again,
 * and a result is turned into a path. The camera path is stored in mImagePath between the launch
 * and the result.
 */
package com.lannoren.appmakerstorenative.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.lannoren.appmakerstorenative.R;

import java.io.File;
import java.io.IOException;

public class ChooseImageHelper {

    /**
     * The same codes are used for the permission requests and for the activity launches, so the
     * host can route both callbacks with one value.
     */
    public static final int REQUEST_CAMERA = 111;
    public static final int REQUEST_GALLERY = 112;

    public static final String ARG_SELECTED_IMAGE = "arg_selected_image";

    public static final String JPG = ".jpg";

    public static final String TAG = "ChooseImageHelper";
    /**
     * The FileProvider authority; ShareUtils uses it too, and it must match a provider declared in
     * the manifest.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.mobilesapp.appLandBcompany.fileprovider";

    /**
     * Item positions in the dialog; they must follow the order of the entries in
     * R.array.take_image_helper.
     */
    private static final int MENU_PHOTO = 0;
    private static final int MENU_GALLERY = 1;
    private static final int MENU_CANCEL = 2;

    private Fragment mFragment;
    private Activity mActivity;
    private String mImagePath;

    /**
     * The activity is captured once, here. If the fragment is not attached yet, mActivity is null
     * and selectImage does nothing.
     */
    public ChooseImageHelper(Fragment fragment) {
        mFragment = fragment;
        mActivity = fragment.getActivity();
    }

    public ChooseImageHelper(Activity activity) {
        mActivity = activity;
    }

    public void selectImage() {
        if (mActivity != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            alertDialogBuilder.setTitle(mActivity.getResources().getString(R.string.select_file));
            alertDialogBuilder.setItems(mActivity.getResources().getStringArray(R.array.take_image_helper), (dialog, which) -> {
                switch (which) {
                    case MENU_PHOTO:
                        makePhoto();
                        break;
                    case MENU_GALLERY:
                        chooseFromGallery();
                        break;
                    case MENU_CANCEL:
                        dialog.dismiss();
                        break;
                }
            });
            alertDialogBuilder.show();
        }
    }

    private void requestPermissions(@NonNull String[] permissions, int requestCode){
        if(mFragment != null){
            mFragment.requestPermissions(permissions, requestCode);
        }else {
            ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
        }
    }

    private void chooseFromGallery() {
        // Without the permission, the helper asks for it and returns. onRequestPermissionsResult
        // calls this method again once it is granted.
        if (!PermissionUtils.hasPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_GALLERY);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        openStartActivityForResult(intent, REQUEST_GALLERY);
    }

    private void makePhoto() {
        // If either permission is missing, both are requested together. onRequestPermissionsResult
        // expects two results, in this order.
        if (!PermissionUtils.hasPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                !PermissionUtils.hasPermission(mActivity, Manifest.permission.CAMERA)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }

        try {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no camera app can handle the intent, nothing happens and no message is shown.
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                File root = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // The temp file goes in the app's own pictures folder. Its name starts with the
                // current time in milliseconds, and createTempFile adds a unique suffix; that
                // prefix is well over the three characters createTempFile requires.
                File photo = File.createTempFile("" + System.currentTimeMillis(), JPG, root);
                mImagePath = photo.getAbsolutePath();
                Uri outputFileUri;
                // From Lollipop on, the camera app is given a content URI through the
                // FileProvider; older versions get a plain file URI.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    outputFileUri = FileProvider.getUriForFile(mActivity, ChooseImageHelper.FILE_PROVIDER_AUTHORITY, photo);
                }else{
                    outputFileUri = Uri.fromFile(photo);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                openStartActivityForResult(intent, REQUEST_CAMERA);
            }
        } catch (IOException e) {
            // If the temp file cannot be created, the stack trace is printed and the camera is not
            // started.
            e.printStackTrace();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mActivity != null && grantResults.length > 0) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    // Both grants are required; if either is denied, nothing more happens.
                    if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        makePhoto();
                    }
                    break;
                case REQUEST_GALLERY:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        chooseFromGallery();
                    }
                    break;
            }
        }
    }

    /**
     * Launches through the fragment when there is one, so the result is delivered to that fragment
     * rather than to the activity. A missing handler app shows an error toast.
     */
    private void openStartActivityForResult(Intent intent, int requestCode){
        try {
            if(mFragment != null){
                mFragment.startActivityForResult(intent,requestCode);
            }else{
                if(mActivity != null){
                    mActivity.startActivityForResult(intent,requestCode);
                }
            }
        }catch (ActivityNotFoundException e){
            if(mActivity != null){
                Toaster.showError(mActivity, R.string.error_activity_not_found);
            }
        }
    }

    /**
     * Returns a file path for the given request code, or null. The camera branch returns the
     * stored mImagePath whenever it is set. Only without it does it fall back to the data extra of
     * the intent, read as a string.
     */
    public String onActivityResult(int requestCode, Intent data) {
        Cursor cursor = null;
        String imagePath;
        if (mActivity != null) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    try {
                        Log.d(TAG, "image url: " + mImagePath);
                        if (data == null){
                            Log.d(TAG, "intent is null");
                        }else if (data.getExtras() == null){
                            Log.d(TAG, "intent extras is null");
                        }else {
                            Log.d(TAG, "intent: " + data.getExtras().toString());
                        }
                        if(mImagePath != null){
                            return mImagePath;
                        }
                        if(data != null && data.getExtras() != null){
                            return data.getExtras().getString("data");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                // Reads the MediaStore DATA column for the picked URI. If the query gives no row
                // or no cursor, it returns the URI's own path. A null intent falls through to the
                // final null.
                case REQUEST_GALLERY:
                    if (data != null) {
                        try {
                            Uri selectedImage = data.getData();
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                return cursor.getString(columnIndex);
                            } else {
                                return selectedImage.getPath();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
            }
        }
        return null;
    }
}
