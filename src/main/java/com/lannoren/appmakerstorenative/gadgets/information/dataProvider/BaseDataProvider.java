package com.lannoren.appmakerstorenative.gadgets.information.dataProvider;

import android.location.Location;
import android.view.Menu;
import android.view.MenuItem;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.gadgets.information.InfoTag;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Loads one level of an information gadget, filtered by a search text and checked tags (all of
 * them, or any with the "or" condition), nearest first once a location is known. A filtered load
 * covers every level below the category when other levels' results may be shown.
 */
public abstract class BaseDataProvider {
    protected final long gadgetId;
    protected final boolean isLocationFilter;
    protected final boolean showMoreEnabled;
    protected DataProviderCallbacks callbacks;
    protected long categoryId;
    protected Location location;
    /**
     * Never null: setFilterString turns null into an empty string.
     */
    private String filterString = "";
    /**
     * Null when the gadget has no tags, which hides the filter menu item.
     */
    private ArrayList<InfoTag> tagsList;
    /**
     * Defaults to "any tag" matching.
     */
    private boolean selectedOrCondition = true;

    protected BaseDataProvider(long gadgetId, DataProviderCallbacks callbacks, boolean isLocationFilter, boolean showMoreEnabled) {
        this.gadgetId = gadgetId;
        this.callbacks = callbacks;
        this.isLocationFilter = isLocationFilter;
        this.showMoreEnabled = showMoreEnabled;
        // The Realm instance is closed here, so tag titles are copied into plain InfoTag objects,
        // all unchecked.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmGadget gadget = realm.where(RealmGadget.class).equalTo("id", gadgetId).findFirst();
            GadgetSettings settings = gadget == null ? null : gadget.getSettings();
            if (settings != null && settings.getTags() != null && !settings.getTags().isEmpty()) {
                tagsList = new ArrayList<>();
                for (RealmString tag : settings.getTags()) tagsList.add(new InfoTag(tag.getValue(), false));
            }
        }
    }

    public void load() {
        // Pages are numbered from 1, and page 1 replaces the list.
        load(1);
    }

    public abstract void load(int page);

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString == null ? "" : filterString;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setCallbacks(DataProviderCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void onLocationReady(Location location) {
        this.location = location;
    }

    /** The tag filter is offered only when the gadget has tags. */
    public void initMenu(Menu menu) {
        MenuItem filter = menu.findItem(R.id.filter);
        if (filter != null) filter.setVisible(tagsList != null);
    }

    public boolean hasSearchQuery() {
        // Whitespace alone counts as no search.
        return !filterString.trim().isEmpty();
    }

    public boolean hasCheckedTags() {
        return !getCheckedTags().isEmpty();
    }

    protected List<String> getCheckedTags() {
        List<String> checked = new ArrayList<>();
        if (tagsList != null) for (InfoTag tag : tagsList) if (tag.isChecked()) checked.add(tag.getTitle());
        return checked;
    }

    /** Whether a load looks below the current level rather than at it alone. */
    protected boolean isDeepLoad() {
        // Only when showMoreEnabled and a search or a checked tag is active. Otherwise a load
        // covers just the current level.
        return showMoreEnabled && (hasSearchQuery() || hasCheckedTags());
    }

    public ArrayList<InfoTag> getTagsList() {
        return tagsList;
    }

    /**
     * Passing null hides the filter menu item at the next initMenu.
     */
    public void setTagsList(ArrayList<InfoTag> tagsList) {
        this.tagsList = tagsList;
    }

    public boolean getSelectedOrCondition() {
        return selectedOrCondition;
    }

    public void setSelectedOrCondition(boolean selectedOrCondition) {
        this.selectedOrCondition = selectedOrCondition;
    }

    public void destroy() {
        // After this, loads still running deliver to no one; subclasses check callbacks for null.
        callbacks = null;
    }

    /** Whether an item is at the given level: a category under it, or an article filed in it. */
    protected static boolean isAtLevel(RealmInformationItem item, long categoryId) {
        // For example, with level 4, a category whose parent is 4 counts, and so does an article
        // filed under category 4.
        return item.isCategory() ? item.getParentId() == categoryId : item.getCategoryId() == categoryId;
    }
}
