package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

open class InfoRating : RealmObject()
