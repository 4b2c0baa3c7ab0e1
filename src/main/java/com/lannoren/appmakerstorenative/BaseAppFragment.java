/*
 * Gives each screen resources tied to its lifecycle. Both request managers start with the app's
 * REST client in onCreate and are told to stop in onDestroy. The Realm opens on the first getRealm
 * call and closes in onDestroy, so getRealm belongs between those two callbacks. startProgress and
 * stopProgress switch the progress bar and the empty label together, and do nothing before the
 * view exists.
 */
package com.lannoren.appmakerstorenative;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;

import io.realm.Realm;

/**
 * Base of the app's screens: a realm open for the fragment's life, the request managers, and a
 * progress view (id progressBar) with an empty-data label (id tvEmpty) where the layout has them.
 */
public class BaseAppFragment extends Fragment {
    private Realm mRealm;
    private final AppSpiceManager mSpiceManager = new AppSpiceManager(4);
    protected final AppSpiceManager mSingleThreadSpiceManager = new AppSpiceManager(1);
    /** Set while a screen unwinds the back stack, so the fragments passed over build no views. */
    protected static boolean sPoppingBackStack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both managers use apiComponent.api; requireContext succeeds here because the fragment is
        // attached by onCreate.
        mSpiceManager.start(AMSApplication.get(requireContext()).getApiComponent().getApi());
        mSingleThreadSpiceManager.start(AMSApplication.get(requireContext()).getApiComponent().getApi());
    }

    @Override
    public void onDestroy() {
        mSpiceManager.shouldStop();
        mSingleThreadSpiceManager.shouldStop();
        // The field stays null when getRealm was never called. Clearing it lets a later getRealm
        // open a fresh instance.
        if (mRealm != null) {
            mRealm.close();
            mRealm = null;
        }
        super.onDestroy();
    }

    public Realm getRealm() {
        // Reopens when the held instance was closed, for example by onDestroy. The instance
        // belongs to the calling thread, as Realm instances are confined to their thread.
        if (mRealm == null || mRealm.isClosed()) {
            mRealm = Realm.getDefaultInstance();
        }
        return mRealm;
    }

    public AppSpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    public AppSpiceManager getSingleThreadSpiceManager() {
        return mSingleThreadSpiceManager;
    }

    public AppCompatActivity getSupportActivity() {
        return (AppCompatActivity) getActivity();
    }

    /**
     * The flag is static, so every BaseAppFragment in the process reads the same value.
     */
    public boolean isPoppingBackStack() {
        return sPoppingBackStack;
    }

    public void startProgress() {
        showProgress(true, false);
    }

    public void stopProgress(boolean isEmptyData) {
        showProgress(false, isEmptyData);
    }

    /**
     * Example: stopProgress(true) hides progressBar and shows tvEmpty, and startProgress hides
     * both progressBar's opposite and tvEmpty because isEmptyData is false. A layout can omit
     * either view, and that view is then skipped.
     */
    private void showProgress(boolean inProgress, boolean isEmptyData) {
        View view = getView();
        if (view == null) {
            return;
        }
        View progress = view.findViewById(R.id.progressBar);
        if (progress != null) {
            progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }
        View empty = view.findViewById(R.id.tvEmpty);
        if (empty != null) {
            empty.setVisibility(isEmptyData ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    public final FragmentActivity requireActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    /**
     * The activity serves as the context, so this throws under the same condition as
     * requireActivity.
     */
    @NonNull
    public final android.content.Context requireContext() {
        return requireActivity();
    }

    @NonNull
    public final View requireView() {
        // getView is null before onCreateView and after onDestroyView.
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view.");
        }
        return view;
    }
}
