package com.lannoren.appmakerstorenative.data.entity

class SearchItem {
    class SearchItemsList
}
