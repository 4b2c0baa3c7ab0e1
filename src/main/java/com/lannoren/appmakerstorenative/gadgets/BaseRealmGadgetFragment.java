package com.lannoren.appmakerstorenative.gadgets;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.GadgetTransactionImpl;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A gadget's screen: the gadget id comes in the arguments under "gadget_id", the item (level) it
 * shows under "param_id" or "item_id" (0 at the gadget's root).
 */
public class BaseRealmGadgetFragment extends BaseAppFragment {
    public static final String ARG_GADGET_ID = "gadget_id";
    public static final String ARG_PARAM_ID = "param_id";

    private long parentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GadgetTransactionImpl names the item to open "item_id".
        parentId = getArguments() == null ? 0 : getArguments().getLong(ARG_PARAM_ID, getArguments().getLong(GadgetTransactionImpl.ARG_ITEM_ID));
        setHasOptionsMenu(true);
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isRootLevel() {
        // 0 stands for the gadget's root, where no item is open.
        return parentId == 0;
    }

    public long getGadgetId() {
        // 0 when there are no arguments or no gadget id; lookups then find no gadget.
        return getArguments() == null ? 0 : getArguments().getLong(ARG_GADGET_ID);
    }

    public RealmGadget getRealmGadget() {
        // Null when the gadget is not stored in Realm.
        return getRealm().where(RealmGadget.class).equalTo("id", getGadgetId()).findFirst();
    }

    public GadgetSettings getGadgetSettings() {
        RealmGadget gadget = getRealmGadget();
        return gadget == null ? null : gadget.getSettings();
    }

    public void setDefaultTitle() {
        RealmGadget gadget = getRealmGadget();
        // With no stored gadget the title is left as it was.
        if (gadget != null) {
            ActionBarUtils.setTitle(getActivity(), gadget.getTitle());
        }
    }

    /** The gadget's own sub-gadgets at its root; the served gadgets have none. */
    public void initRootSubgadgets() {
    }

    /** The sub-gadgets an item links to; the served items link none. */
    public void initSubgadgets(List<?> subGadgetIds) {
    }

    /** Shows the fragment in this screen's place, optionally coming back here on Back. */
    public void openChildFragment(Fragment fragment, boolean addToBackStack) {
        // Does nothing for a null fragment or when detached from a fragment manager.
        if (fragment == null || getFragmentManager() == null) {
            return;
        }
        // Replaces the container that holds this fragment, so the child takes this screen's place.
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(getId(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public RealmGadgetItem getGadgetItem(long gadgetId, long itemId) {
        // Both the gadget and the item id must match; null when none does.
        return getRealm().where(RealmGadgetItem.class).equalTo("gadgetId", gadgetId).equalTo("id", itemId).findFirst();
    }

    /** The item this screen shows: the one in "param_id", else the gadget's first. */
    public <T extends RealmObject> T getContentGadgetItem(Class<T> clazz) {
        long id = getParentId();
        // A positive id is looked up by id alone; 0 or a negative id takes the gadget's first item
        // in Realm's order.
        return id > 0 ? getRealm().where(clazz).equalTo("id", id).findFirst()
                : getRealm().where(clazz).equalTo("gadgetId", getGadgetId()).findFirst();
    }

    /** Shows the fragment in the screen's container. */
    public void openChildFragment(Fragment fragment, boolean addToBackStack, RealmList<Long> subGadgetIds) {
        if (fragment == null || getFragmentManager() == null) {
            return;
        }
        // Replaces whatever is in R.id.container, unlike the two-argument overload, which uses
        // this fragment's own container.
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void showError(@StringRes int message) {
        Toaster.showError(getActivity(), message);
    }
}
