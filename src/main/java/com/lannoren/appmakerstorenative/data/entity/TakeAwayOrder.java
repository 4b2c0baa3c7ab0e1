/*
 * Describes a shop cart or placed order and passes it through a Parcel as one JSON string.
 * writeToParcel and CREATOR share one static Gson, so the parcel holds exactly what Gson writes of
 * the fields, nested lines and options included. There are no setters, so values arrive through
 * reflective reads such as the Gson read in CREATOR.
 */
package com.lannoren.appmakerstorenative.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;

import java.util.ArrayList;
import java.util.List;

/** A cart or a placed order of the shop: its lines, the tax-inclusive total and the tax rate. */
public class TakeAwayOrder implements Parcelable {
    /**
     * Gson instances are thread-safe, so one shared instance serves every write and read.
     */
    private static final Gson GSON = new Gson();

    private long id;
    private long gadgetId;
    private String status;
    private String createdAt;
    private double totalPrice;
    private float taxPercent;
    private String taxTitle;
    private String paymentSolution;
    private String deliveryType;
    private RealmTakeAwayItem.Picture qrCodeImage;
    /**
     * The class has a no-argument constructor, so when the JSON has no items key, Gson keeps this
     * empty list instead of null.
     */
    private List<OrderItem> items = new ArrayList<>();
    private List<CustomOption> customOptions;
    private List<CustomField> customFields;

    public long getId() { return id; }
    public long getGadgetId() { return gadgetId; }
    public String getStatus() { return status; }
    public String getCreatedAt() { return createdAt; }
    public double getTotalPrice() { return totalPrice; }
    public float getTaxPercent() { return taxPercent; }
    public String getTaxTitle() { return taxTitle; }
    public String getPaymentSolution() { return paymentSolution; }
    public String getDeliveryType() { return deliveryType; }
    public RealmTakeAwayItem.Picture getQrCodeImage() { return qrCodeImage; }
    public List<OrderItem> getItems() { return items; }
    public List<CustomOption> getCustomOptions() { return customOptions; }
    public List<CustomField> getCustomFields() { return customFields; }

    /** A priced option chosen for the whole order. */
    public static class CustomOption {
        private String optionName;
        private double price;

        public String getOptionName() { return optionName; }
        public double getPrice() { return price; }
    }

    /** A custom order field's answer. */
    public static class CustomField {
        private String title;
        private String value;

        public String getTitle() { return title; }
        public String getValue() { return value; }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeString(GSON.toJson(this)); }

    public static final Creator<TakeAwayOrder> CREATOR = new Creator<TakeAwayOrder>() {
        @Override
        public TakeAwayOrder createFromParcel(Parcel in) { return GSON.fromJson(in.readString(), TakeAwayOrder.class); }

        @Override
        public TakeAwayOrder[] newArray(int size) { return new TakeAwayOrder[size]; }
    };
}
