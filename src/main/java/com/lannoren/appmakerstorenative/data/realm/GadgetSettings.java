/*
 * Holds the settings the server sends with a gadget as one Realm object that code here only reads:
 * every field is private and has a getter but no setter. Besides plain flags and numbers, it links
 * other Realm types: texts, a currency, delivery and order fields, checkout drop-downs and
 * discounts. String lists are wrapped in RealmString so they can sit in a Realm list.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/** A gadget's settings, as the server sends them with the gadget. */
public class GadgetSettings extends RealmObject {
    private boolean bannerIsOnMain;
    private boolean applyFFG;
    private GadgetTexts texts;
    private Currency currency;
    /**
     * None of the lists is initialised, so on an unmanaged instance each one stays null until
     * filled. Readers should allow for null as well as empty.
     */
    private RealmList<DeliveryCustomField> deliveryCustomFields;
    private RealmList<RealmString> locationObligatories;
    /**
     * LoginPointsListFragment reads pointsReward and amountForPoints together and shows them
     * beside the currency code. It uses 0 for both when a gadget has no settings.
     */
    private int pointsReward;
    private double amountForPoints;
    private int aheadDays;
    private int aheadDaysUnavailable;
    private boolean isFilterActive;
    private boolean isLocationFilter;
    private boolean isCommentsEnabled;
    private boolean isShowMore;
    private boolean isHideQty;
    private boolean isPagination;
    private String ratingImage;
    private RealmList<RealmString> tags;
    private boolean isAllowCustomPrices;
    private boolean isAllowPurchaseWithZeroPrice;
    private boolean isJumpToNextItemWhileScrolling;
    private boolean isShowSubProducts;
    private RealmList<RealmString> paymentSolutions;
    private RealmList<TADropDown> takeAwayDropDowns;
    private RealmList<CustomOrderField> customOrderFields;
    private RealmList<Discount> discounts;
    private double deliveryPrice;
    private String url;

    public boolean isBannerIsOnMain() {
        return bannerIsOnMain;
    }

    public boolean isApplyFFG() {
        return applyFFG;
    }

    public GadgetTexts getTexts() {
        return texts;
    }

    /**
     * LoginPointsListFragment reads this currency's code for each shop gadget's points row.
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * Each getter hands back the field itself, not a copy, so a list taken from here is the one
     * these settings hold.
     */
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

    public int getAheadDays() {
        return aheadDays;
    }

    public int getAheadDaysUnavailable() {
        return aheadDaysUnavailable;
    }

    /**
     * For boolean fields whose names already start with "is", the getter reuses the field name
     * unchanged. For example, isFilterActive() reads isFilterActive.
     */
    public boolean isFilterActive() {
        return isFilterActive;
    }

    public boolean isLocationFilter() {
        return isLocationFilter;
    }

    public boolean isCommentsEnabled() {
        return isCommentsEnabled;
    }

    public boolean isShowMore() {
        return isShowMore;
    }

    public boolean isHideQty() {
        return isHideQty;
    }

    public boolean isPagination() {
        return isPagination;
    }

    public String getRatingImage() {
        return ratingImage;
    }

    public RealmList<RealmString> getTags() {
        return tags;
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

    /** The payment types the shop takes, as PaymentSolution aliases. */
    public RealmList<RealmString> getPaymentSolutions() {
        return paymentSolutions;
    }

    public RealmList<TADropDown> getTakeAwayDropDowns() {
        return takeAwayDropDowns;
    }

    public RealmList<CustomOrderField> getCustomOrderFields() {
        return customOrderFields;
    }

    /** The extra discounts a customer may choose at checkout. */
    public RealmList<Discount> getDiscounts() {
        return discounts;
    }

    /** What delivery (rather than pickup) adds to an order. */
    public double getDeliveryPrice() {
        return deliveryPrice;
    }

    /** A radio gadget's stream. */
    public String getUrl() {
        return url;
    }
}
