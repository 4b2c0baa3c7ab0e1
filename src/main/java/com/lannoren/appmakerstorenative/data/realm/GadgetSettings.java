package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/** A gadget's settings, as the server sends them with the gadget. */
public class GadgetSettings extends RealmObject {
    private boolean bannerIsOnMain;
    private boolean applyFFG;
    private GadgetTexts texts;
    private Currency currency;
    private boolean isAllowCustomPrices;
    private boolean isAllowPurchaseWithZeroPrice;
    private boolean isJumpToNextItemWhileScrolling;
    private boolean isShowSubProducts;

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

    public boolean isAllowCustomPrices() {
        return isAllowCustomPrices;
    }

    public boolean isAllowPurchaseWithZeroPrice() {
        return isAllowPurchaseWithZeroPrice;
    }

    public boolean isJumpToNextItemWhileScrolling() {
        return isJumpToNextItemWhileScrolling;
    }

    public boolean isShowSubProducts() {
        return isShowSubProducts;
    }
}
