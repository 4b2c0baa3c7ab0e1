package com.lannoren.appmakerstorenative.data.entity

class TakeAwayOrdersResponse
