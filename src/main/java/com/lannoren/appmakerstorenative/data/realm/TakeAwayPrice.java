package com.lannoren.appmakerstorenative.data.realm;

/** A priced size of a product. */
public class TakeAwayPrice {
    /**
     * Not a Realm object, so Realm does not store it.
     */
    private long id;
    private String name;
    private float price;

    public long getId() { return id; }
    public String getName() { return name; }
    public float getPrice() { return price; }
}
