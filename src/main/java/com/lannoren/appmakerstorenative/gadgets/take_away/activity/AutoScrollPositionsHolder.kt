package com.lannoren.appmakerstorenative.gadgets.take_away.activity

/** The entry last shown in each category, so a list of that category can scroll back to it. */
object AutoScrollPositionsHolder {
    private val positions = HashMap<Long, Long>()

    @JvmStatic
    fun addCategoryId(parentId: Long?, itemId: Long) {
        // A null parent records nothing. A later entry for the same category replaces the earlier
        // one.
        if (parentId != null) positions[parentId] = itemId
    }

}
