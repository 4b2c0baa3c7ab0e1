package com.lannoren.appmakerstorenative.data.entity;

import java.util.ArrayList;
import java.util.List;

/** A cart or a placed order of the shop. */
public class TakeAwayOrder {
    private double totalPrice;
    private List<OrderItem> items = new ArrayList<>();

    public double getTotalPrice() {
        return totalPrice;
    }

    public List<OrderItem> getItems() {
        return items;
    }
}
