package com.lannoren.appmakerstorenative.gadgets.stamp

class StampResponse {
    class StampCreate
}
