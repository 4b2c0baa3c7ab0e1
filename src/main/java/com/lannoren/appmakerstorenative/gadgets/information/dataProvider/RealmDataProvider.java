/*
 * Filters the stored items of the gadget in memory and delivers them in one call as page 1. When a
 * deep load is due, it widens the set of levels to every category below the current one. It keeps
 * items at any of those levels that match the search text and tags, and sorts them nearest first
 * when the location filter has a location.
 */
package com.lannoren.appmakerstorenative.gadgets.information.dataProvider;

import android.location.Location;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.RealmString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.realm.Realm;

/** Loads the gadget's items stored in Realm (all at once, the whole gadget being stored). */
public class RealmDataProvider extends BaseDataProvider {
    private final Realm realm;

    public RealmDataProvider(Realm realm, long gadgetId, DataProviderCallbacks callbacks, boolean isLocationFilter, boolean showMoreEnabled) {
        super(gadgetId, callbacks, isLocationFilter, showMoreEnabled);
        this.realm = realm;
    }

    @Override
    public void load(int page) {
        // Everything arrives with page 1, so later page requests do nothing.
        if (callbacks == null || page > 1) return;
        List<RealmInformationItem> all = realm.where(RealmInformationItem.class).equalTo("gadgetId", gadgetId).findAll();
        Set<Long> levels = new HashSet<>();
        levels.add(categoryId);
        if (isDeepLoad()) {
            // Repeats passes until one adds no level: with category 5 under 0 and category 9 under
            // 5, the set grows to {0, 5, 9} whatever order the items come in.
            for (int size = 0; size != levels.size(); ) {
                size = levels.size();
                for (RealmInformationItem item : all) if (item.isCategory() && levels.contains(item.getParentId())) levels.add(item.getId());
            }
        }
        String text = getFilterString().trim().toLowerCase(Locale.ROOT);
        List<String> tags = getCheckedTags();
        List<RealmInformationItem> found = new ArrayList<>();
        for (RealmInformationItem item : all) {
            boolean inScope = false;
            for (long level : levels) inScope |= isAtLevel(item, level);
            if (inScope && matches(item, text, tags)) found.add(item);
        }
        if (isLocationFilter && location != null) found.sort(Comparator.comparingDouble(this::distance));
        callbacks.setAdapterData(found);
    }

    private boolean matches(RealmInformationItem item, String text, List<String> tags) {
        // Search text "cafe" matches a title "Old Cafe", since title and description are
        // lowercased and joined; null texts count as empty.
        if (!text.isEmpty() && !(lower(item.getTitle()) + " " + lower(item.getDescription())).contains(text)) return false;
        if (tags.isEmpty()) return true;
        List<String> own = new ArrayList<>();
        if (item.getTags() != null) for (RealmString tag : item.getTags()) own.add(tag.getValue());
        // With checked tags A and B and an item tagged only A, the or condition keeps the item and
        // the and condition drops it.
        if (getSelectedOrCondition()) {
            for (String tag : tags) if (own.contains(tag)) return true;
            return false;
        }
        return own.containsAll(tags);
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private double distance(RealmInformationItem item) {
        // Items without coordinates get the largest distance and sort last.
        if (item.getLatitude() == null || item.getLongitude() == null) return Double.MAX_VALUE;
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), item.getLatitude(), item.getLongitude(), result);
        return result[0];
    }
}
