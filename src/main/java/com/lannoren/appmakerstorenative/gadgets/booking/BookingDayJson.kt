package com.lannoren.appmakerstorenative.gadgets.booking

class BookingDayJson
