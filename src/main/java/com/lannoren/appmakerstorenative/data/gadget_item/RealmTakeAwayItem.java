/*
 * Holds a shop category or product, with stock, prices, sizes and option groups, as a Realm object
 * that Android can pass in a Parcel. writeToParcel writes the fields as one JSON string through a
 * shared Gson and then the root item as a nested Parcelable, and createFromParcel reads them in
 * that same order. rootItem, prevItem and nextItem link items in memory only: Realm and Gson both
 * skip them, and of the three only rootItem crosses a parcel.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayStatus;

import java.util.List;
import java.util.Locale;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

/**
 * A shop entry as the server sends it: a category (type "category", with productsCount products and
 * itemsCount subcategories) or a product. Parcelled as its JSON, with the chain of root categories.
 */
public class RealmTakeAwayItem extends RealmObject implements Parcelable {
    private static final Gson GSON = new Gson();

    private long id;
    /**
     * Boxed, unlike id, so it can be null.
     */
    private Long parentId;
    private String type;
    private String name;
    private String subtitle;
    private String barcode1;
    private String barcode2;
    private TakeAwayStatus status;
    private String categoryName;
    private String vendor;
    private String description;
    private Picture photo;
    private int productsCount;
    private int itemsCount;
    private int remainingQuantity;
    private int remainingQuantityAlert;
    private boolean isRemainingQuantityNotLimited;
    /**
     * Defaults to 1 when the data never sets a pack size.
     */
    private int quantityInPack = 1;
    private boolean isShowPacksForOne;
    private float price;
    private float initialPrice;
    private float discount;
    private boolean isShowPriceIfZero;
    private List<TakeAwayPrice> pricedSizes;
    private List<SubProduct> subproducts;
    private Integer baseQty;
    /**
     * Null means no per-order cap; getMaxQuantityPerOrderForCalc turns it into Integer.MAX_VALUE.
     */
    private Integer maxQuantityPerOrder;
    private List<Long> subGadgetIds;
    /**
     * Stays null until setCustomPrice runs, and since it is not transient, a set value goes into
     * the parcel's JSON.
     */
    private Float customPrice;
    @Ignore
    private transient RealmTakeAwayItem rootItem, prevItem, nextItem;

    public long getId() { return id; }
    public Long getParentId() { return parentId; }
    /**
     * Matches "category" exactly, so a null or any other type counts as a product.
     */
    public boolean isCategory() { return "category".equals(type); }
    public String getName() { return name; }
    /**
     * Returns the stored String typed as CharSequence.
     */
    public CharSequence getSubtitle() { return subtitle; }
    public String getBarcode1() { return barcode1; }
    public String getBarcode2() { return barcode2; }
    public TakeAwayStatus getStatus() { return status; }
    public String getCategoryName() { return categoryName; }
    public String getVendor() { return vendor; }
    public String getDescription() { return description; }
    public Picture getPhoto() { return photo; }
    public int getProductsCount() { return productsCount; }
    public int getItemsCount() { return itemsCount; }
    public int getRemainingQuantity() { return remainingQuantity; }
    public int getRemainingQuantityAlert() { return remainingQuantityAlert; }
    public boolean isRemainingQuantityNotLimited() { return isRemainingQuantityNotLimited; }
    /**
     * Returns remainingQuantity unchanged, without looking at isRemainingQuantityNotLimited.
     */
    public int getRemainingQuantityForCalculations() { return remainingQuantity; }
    public int getQuantityInPack() { return quantityInPack; }
    public boolean isShowPacksForOne() { return isShowPacksForOne; }
    public float getPrice() { return price; }
    /**
     * Locale.US keeps a dot separator; a price of 12.5 gives "12.50".
     */
    public String getFormattedPrice() { return String.format(Locale.US, "%.2f", price); }
    public String getFormattedInitialPrice() { return String.format(Locale.US, "%.2f", initialPrice); }
    public float getDiscount() { return discount; }
    /**
     * Shows no decimals and rounds half up, so a discount of 15.5 gives "16".
     */
    public String getFormattedDiscount() { return String.format(Locale.US, "%.0f", discount); }
    public boolean isShowPriceIfZero() { return isShowPriceIfZero; }
    public List<TakeAwayPrice> getPricedSizes() { return pricedSizes; }
    public List<SubProduct> getSubproducts() { return subproducts; }
    public Integer getBaseQty() { return baseQty; }
    public Integer getMaxQuantityPerOrder() { return maxQuantityPerOrder; }
    public int getMaxQuantityPerOrderForCalc() { return maxQuantityPerOrder == null ? Integer.MAX_VALUE : maxQuantityPerOrder; }
    public List<Long> getSubGadgetIds() { return subGadgetIds; }
    public Float getCustomPrice() { return customPrice; }
    public void setCustomPrice(Float customPrice) { this.customPrice = customPrice; }
    public RealmTakeAwayItem getRootItem() { return rootItem; }
    public void setRootItem(RealmTakeAwayItem rootItem) { this.rootItem = rootItem; }
    public RealmTakeAwayItem getPrevItem() { return prevItem; }
    public void setPrevItem(RealmTakeAwayItem prevItem) { this.prevItem = prevItem; }
    public RealmTakeAwayItem getNextItem() { return nextItem; }
    public void setNextItem(RealmTakeAwayItem nextItem) { this.nextItem = nextItem; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
        // Writing the root runs its own writeToParcel, which writes that root's root, so the whole
        // chain goes out. A null root is written as null and read back as null.
        dest.writeParcelable(rootItem, flags);
    }

    public static final Creator<RealmTakeAwayItem> CREATOR = new Creator<RealmTakeAwayItem>() {
        @Override
        public RealmTakeAwayItem createFromParcel(Parcel in) {
            // Creates a fresh object from the JSON, so its transient links start null.
            RealmTakeAwayItem item = GSON.fromJson(in.readString(), RealmTakeAwayItem.class);
            // Must follow the string read to match the write order. This class's loader lets
            // readParcelable find the nested item's CREATOR.
            item.rootItem = in.readParcelable(RealmTakeAwayItem.class.getClassLoader());
            return item;
        }

        @Override
        public RealmTakeAwayItem[] newArray(int size) { return new RealmTakeAwayItem[size]; }
    };

    /** The product's picture in its sizes. */
    public static class Picture {
        /**
         * Any of the three sizes may be null when absent from the data.
         */
        private String original, tablet, large;

        public String getOriginal() { return original; }
        public String getTablet() { return tablet; }
        public String getLarge() { return large; }
    }

    /** A group of options: one is picked in a limited group, any number otherwise. */
    public static class SubProduct {
        private String name;
        private boolean isLimited;
        private List<Child> children;

        public String getName() { return name; }
        public boolean isLimited() { return isLimited; }
        public List<Child> getChildren() { return children; }

        public static class Child {
            private long id;
            private String name;
            private float price;

            public long getId() { return id; }
            public String getName() { return name; }
            public float getPrice() { return price; }
        }
    }
}
