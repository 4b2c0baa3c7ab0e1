package com.lannoren.appmakerstorenative.data.entity;

/** A line of a cart or an order. */
public class OrderItem {
    private String title;

    public String getTitle() {
        return title;
    }
}
