/*
 * Turns the shared filter state of BaseDataProvider into query parameters for one page request and
 * feeds the reply to the callbacks. Each load bumps loadNumber and remembers its own number, so
 * only the newest request's page reaches the list. Page 1 replaces the adapter data, later pages
 * append, and the returned gadget is then passed on for its totals.
 */
package com.lannoren.appmakerstorenative.gadgets.information.dataProvider;

import android.app.Activity;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the gadget's items page by page from the server (GET gadgets/{id}.json with the page, the
 * category, the filters and the location as query parameters); the server filters and pages.
 */
public class NetworkDataProvider extends BaseDataProvider {
    private final Activity activity;
    private final AppSpiceManager spiceManager;
    /** Counts loads, so that a page of an outdated filter is dropped. */
    private int loadNumber;

    public NetworkDataProvider(Activity activity, AppSpiceManager spiceManager, long gadgetId, DataProviderCallbacks callbacks,
                               boolean isLocationFilter, boolean showMoreEnabled) {
        super(gadgetId, callbacks, isLocationFilter, showMoreEnabled);
        this.activity = activity;
        this.spiceManager = spiceManager;
    }

    @Override
    public void load(final int page) {
        // Example: page 2, category 5, search " cafe " and tags A and B with "or" give page=2,
        // category_id=5, q=cafe, tags=A,B and tags_condition=or. all_levels=true is added when
        // showMoreEnabled.
        final Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("category_id", String.valueOf(categoryId));
        if (hasSearchQuery()) query.put("q", getFilterString().trim());
        if (hasCheckedTags()) {
            query.put("tags", TextUtils.join(",", getCheckedTags()));
            query.put("tags_condition", getSelectedOrCondition() ? "or" : "and");
        }
        if (isDeepLoad()) query.put("all_levels", "true");
        // Coordinates go out only with the location filter on and a location already delivered
        // through onLocationReady.
        if (isLocationFilter && location != null) {
            query.put("latitude", String.valueOf(location.getLatitude()));
            query.put("longitude", String.valueOf(location.getLongitude()));
        }
        // If a second load starts before the first replies, the first reply carries 1 against a
        // loadNumber of 2 and is dropped.
        final int number = ++loadNumber;
        if (callbacks != null) callbacks.startLoading(true);
        spiceManager.execute(new BaseRetrofitRequest<RealmGadget>() {
            @Override
            public RealmGadget loadDataFromNetwork() {
                return getService().getGadget(gadgetId, query);
            }
        }, new BaseErrorRequestListener<RealmGadget>(activity) {
            @Override
            public void onRequestSuccess(RealmGadget gadget) {
                super.onRequestSuccess(gadget);
                // Callbacks are null after destroy, so a late reply is ignored.
                if (callbacks == null || gadget == null || number != loadNumber) return;
                // A gadget with no items gives an empty list, so page 1 still clears the old rows.
                List<RealmInformationItem> items = gadget.getInformationItems() == null
                        ? new ArrayList<RealmInformationItem>() : gadget.getInformationItems();
                if (page > 1) {
                    callbacks.addAdapterData(items);
                } else {
                    callbacks.setAdapterData(items);
                }
                callbacks.updateGadgetInfo(gadget);
            }

            @Override
            public void onRequestFinished(boolean success) {
                if (callbacks != null) callbacks.startLoading(false);
            }
        });
    }
}
