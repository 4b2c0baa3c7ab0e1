package com.lannoren.appmakerstorenative.data.entity.login

class SocialModel(var provider: String, var userId: String?, var token: String?)
