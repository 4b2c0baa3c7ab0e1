package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A user's rating (1-5) of an information article, with a comment. */
open class InfoRating : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    /**
     * The article's id; id above is the rating's own key.
     */
    var itemId: Long = 0
    var rating: Int = 0
    var comment: String? = null
    var author: String? = null
}
