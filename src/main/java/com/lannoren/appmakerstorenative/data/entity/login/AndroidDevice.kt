package com.lannoren.appmakerstorenative.data.entity.login

/** The device a sign-up comes from: its push registration id and Android id. */
class AndroidDevice(var registrationId: String, var androidId: String?)
