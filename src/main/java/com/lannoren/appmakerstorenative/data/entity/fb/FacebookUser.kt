package com.lannoren.appmakerstorenative.data.entity.fb

import com.google.gson.annotations.SerializedName

/** The Graph "me" answer the sign-up form is prefilled from. */
class FacebookUser {
    /**
     * Graph sends snake_case keys. Email and gender match by their plain names.
     */
    @SerializedName("first_name")
    var firstName: String? = null
    @SerializedName("last_name")
    var lastName: String? = null
    var email: String? = null
    var gender: String? = null
}
