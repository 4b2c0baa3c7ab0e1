package com.lannoren.appmakerstorenative.data.entity.login

class SignUpModel
