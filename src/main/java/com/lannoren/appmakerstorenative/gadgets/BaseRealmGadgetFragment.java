package com.lannoren.appmakerstorenative.gadgets;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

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

    /** Shows the root gadget's subgadgets; the gadgets served so far have none. */
    public void initRootSubgadgets() {
    }
}
