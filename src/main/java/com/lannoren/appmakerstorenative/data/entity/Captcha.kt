/*
 * Holds a captcha's URL string and key, both null until assigned.
 */
package com.lannoren.appmakerstorenative.data.entity

class Captcha {
    var captchaUrl: String? = null
    var captchaKey: String? = null
}
