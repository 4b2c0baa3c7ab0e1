/*
 * Gives each dialog a request manager tied to its lifecycle. The manager starts with the app's
 * REST client in onCreate and is told to stop in onDestroy, so requests are executed between the
 * two.
 */
package com.lannoren.appmakerstorenative;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;

/** Base of the app's dialogs: a request manager for the dialog's life. */
public class BaseDialogFragment extends DialogFragment {
    private final AppSpiceManager mSpiceManager = new AppSpiceManager(4);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws when the dialog is detached, which it is not by onCreate.
        mSpiceManager.start(AMSApplication.get(requireActivity()).getApiComponent().getApi());
    }

    @Override
    public void onDestroy() {
        mSpiceManager.shouldStop();
        super.onDestroy();
    }

    public AppSpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    @NonNull
    public final FragmentActivity requireActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    @NonNull
    public final View requireView() {
        // Null before the dialog's view is created, and for dialogs built only in onCreateDialog.
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view.");
        }
        return view;
    }
}
