/*
 * Carries an e-mail, a captcha string and an optional captcha key.
 */
package com.lannoren.appmakerstorenative.data.entity

class RequestAccessModel(var email: String, var captcha: String, var captchaKey: String?)
