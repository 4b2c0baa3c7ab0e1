package com.lannoren.appmakerstorenative.gadgets;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import java.util.List;

/** A gadget's screen: the gadget id comes in the arguments under "gadget_id". */
public class BaseRealmGadgetFragment extends BaseAppFragment {
    public static final String ARG_GADGET_ID = "gadget_id";

    public long getGadgetId() {
        return getArguments() == null ? 0 : getArguments().getLong(ARG_GADGET_ID);
    }

    public RealmGadget getRealmGadget() {
        return getRealm().where(RealmGadget.class).equalTo("id", getGadgetId()).findFirst();
    }

    public GadgetSettings getGadgetSettings() {
        RealmGadget gadget = getRealmGadget();
        return gadget == null ? null : gadget.getSettings();
    }

    public void setDefaultTitle() {
        RealmGadget gadget = getRealmGadget();
        if (gadget != null) {
            ActionBarUtils.setTitle(getActivity(), gadget.getTitle());
        }
    }

    public RealmGadgetItem getGadgetItem(long gadgetId, long itemId) {
        return getRealm().where(RealmGadgetItem.class).equalTo("gadgetId", gadgetId).equalTo("id", itemId).findFirst();
    }

    /** Shows the item's sub-gadgets where the screen's layout has a place for them; none of this area's screens has. */
    public void initSubgadgets(List<Long> subGadgetIds) {
    }
}
