/*
 * Fills the generic Realm list screen with blog posts: BlogMainAdapter renders them, search
 * matches the title field, and each post opens in a new BlogContentFragment.
 */
package com.lannoren.appmakerstorenative.gadgets.blog

import com.lannoren.appmakerstorenative.data.gadget_item.RealmBlogItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

/** The blog's posts; a post opens in BlogContentFragment. */
class BlogMainFragment : BaseRealmGadgetListFragment<RealmBlogItem>() {
    override val newAdapter get() = BlogMainAdapter(activity!!)
    override fun getChildFragment(parent: RealmBlogItem) = BlogContentFragment()
    override fun getRealmClass() = RealmBlogItem::class.java
    override fun getSearchableField() = "title"
}
