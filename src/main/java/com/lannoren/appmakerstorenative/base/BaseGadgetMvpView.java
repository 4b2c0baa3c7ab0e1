package com.lannoren.appmakerstorenative.base;

import android.support.annotation.StringRes;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;

import io.realm.Realm;

/** What a gadget screen offers its presenter (BaseAppFragment's members, in Java for their getter form). */
public interface BaseGadgetMvpView {
    long getGadgetId();

    /** The id of the entry the screen was opened on, 0 if none. */
    long getParentId();

    GadgetSettings getGadgetSettings();

    Realm getRealmInstance();

    AppSpiceManager getSpiceManager();

    AppSpiceManager getSingleThreadSpiceManager();

    /**
     * startProgress shows the progress view; stopProgress hides it and shows the empty label when
     * isEmptyData.
     */
    void startProgress();

    void stopProgress(boolean isEmptyData);

    void showError(@StringRes int message);

    void showError(String message);
}
