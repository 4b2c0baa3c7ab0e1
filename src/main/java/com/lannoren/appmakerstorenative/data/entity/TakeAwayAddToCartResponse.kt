package com.lannoren.appmakerstorenative.data.entity

class TakeAwayAddToCartResponse {
    var itemsAdded: Int = 0
    var itemsRemoved: Int = 0
}
