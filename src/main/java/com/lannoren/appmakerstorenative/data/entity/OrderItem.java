/*
 * Describes one cart or order line as read-only fields, except quantity, which callers can change.
 * Option lines are OrderItems too, so the same getters read them. Product answers how many units
 * may still be ordered: getMaxAvailableQuantity takes the smaller of the per-order cap and the
 * stock, where a missing cap or unlimited stock counts as Integer.MAX_VALUE.
 */
package com.lannoren.appmakerstorenative.data.entity;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;

import java.util.List;
import java.util.Locale;

/**
 * A line of a cart or an order: a product (with its size) at a unit price, and its options as
 * sub-product lines ([subProducts], each with its [subProduct]).
 */
public class OrderItem {
    private long id;
    private String title;
    private int quantity;
    private double price;
    private double initialPrice;
    private double discount;
    /**
     * Starts true, so a line whose data never sets it counts as available.
     */
    private boolean available = true;
    private Size size;
    private Product product;
    private Size subProduct;
    /**
     * Has no initializer, so this stays null for a line without options.
     */
    private List<OrderItem> subProducts;

    public long getId() { return id; }
    public String getTitle() { return title; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public double getPrice() { return price; }
    /**
     * Locale.US keeps a dot as the separator on any device; a price of 3.5 gives "3.50".
     */
    public String getFormattedPrice() { return String.format(Locale.US, "%.2f", price); }
    public double getInitialPrice() { return initialPrice; }
    public double getDiscount() { return discount; }
    public boolean getAvailable() { return available; }
    public Size getSize() { return size; }
    public Product getProduct() { return product; }
    public Size getSubProduct() { return subProduct; }
    public List<OrderItem> getSubProducts() { return subProducts; }

    /** A named choice: the product's size, or a sub-product. */
    public static class Size {
        private long id;
        private String name;

        public long getId() { return id; }
        public String getName() { return name; }
    }

    /** The product of a line as it is now (deletedAt once it is taken out of the shop). */
    public static class Product {
        private long id;
        private Long addedWidgetId;
        private String name;
        private String barcode1;
        private String barcode2;
        private RealmTakeAwayItem.Picture photo;
        /**
         * Defaults to 1, so a product that never sets a pack size counts single units.
         */
        private int quantityInPack = 1;
        private boolean isShowPacksForOne;
        private int remainingQuantity;
        private boolean isRemainingQuantityNotLimited;
        private Integer baseQty;
        /**
         * Null means no per-order cap; getMaxQuantityPerOrderForCalc turns it into
         * Integer.MAX_VALUE.
         */
        private Integer maxQuantityPerOrder;
        private String deletedAt;

        public long getId() { return id; }
        public Long getAddedWidgetId() { return addedWidgetId; }
        public String getName() { return name; }
        public String getBarcode1() { return barcode1; }
        public String getBarcode2() { return barcode2; }
        public RealmTakeAwayItem.Picture getPhoto() { return photo; }
        /**
         * Returns null when the product has no photo rather than failing.
         */
        public String getOriginalPhoto() { return photo == null ? null : photo.getOriginal(); }
        public int getQuantityInPack() { return quantityInPack; }
        public boolean isShowPacksForOne() { return isShowPacksForOne; }
        public int getRemainingQuantity() { return remainingQuantity; }
        public boolean isRemainingQuantityNotLimited() { return isRemainingQuantityNotLimited; }
        public Integer getBaseQty() { return baseQty; }
        public Integer getMaxQuantityPerOrder() { return maxQuantityPerOrder; }
        public int getMaxQuantityPerOrderForCalc() { return maxQuantityPerOrder == null ? Integer.MAX_VALUE : maxQuantityPerOrder; }
        public String getDeletedAt() { return deletedAt; }
        /** Neither the stock nor a per-order maximum limits the quantity. */
        public boolean isQuantityNotLimited() { return isRemainingQuantityNotLimited && maxQuantityPerOrder == null; }
        /**
         * Ignores the stock when it is unlimited. Cap 5 with 3 left gives 3, no cap with 3 left
         * gives 3, and no cap with unlimited stock gives Integer.MAX_VALUE.
         */
        public int getMaxAvailableQuantity() {
            return Math.min(getMaxQuantityPerOrderForCalc(), isRemainingQuantityNotLimited ? Integer.MAX_VALUE : remainingQuantity);
        }
    }
}
