package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/** A gadget's settings, as the server sends them with the gadget. */
public class GadgetSettings extends RealmObject {
    private boolean bannerIsOnMain;
    private boolean applyFFG;
    private GadgetTexts texts;
    private Currency currency;
    private int pointsReward;
    private double amountForPoints;
    private int aheadDays;
    private int aheadDaysUnavailable;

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

    public int getPointsReward() {
        return pointsReward;
    }

    public double getAmountForPoints() {
        return amountForPoints;
    }

    public int getAheadDays() {
        return aheadDays;
    }

    public int getAheadDaysUnavailable() {
        return aheadDaysUnavailable;
    }
}
