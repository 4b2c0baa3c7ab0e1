package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/** A gadget's settings, as the server sends them with the gadget. */
public class GadgetSettings extends RealmObject {
    private boolean bannerIsOnMain;
    private boolean applyFFG;
    private GadgetTexts texts;
    private Currency currency;
    private RealmList<DeliveryCustomField> deliveryCustomFields;
    private RealmList<RealmString> locationObligatories;
    private int pointsReward;
    private double amountForPoints;

    public boolean isBannerIsOnMain() {
        return bannerIsOnMain;
    }

    public boolean isApplyFFG() {
        return applyFFG;
    }

    public GadgetTexts getTexts() {
        return texts;
    }

    public Currency getCurrency() {
        return currency;
    }

    public RealmList<DeliveryCustomField> getDeliveryCustomFields() {
        return deliveryCustomFields;
    }

    /** The delivery address fields the shop requires, by DeliveryLocationFragment's OBLIGATORY_FIELD_* tag. */
    public RealmList<RealmString> getLocationObligatories() {
        return locationObligatories;
    }

    public int getPointsReward() {
        return pointsReward;
    }

    public double getAmountForPoints() {
        return amountForPoints;
    }
}
