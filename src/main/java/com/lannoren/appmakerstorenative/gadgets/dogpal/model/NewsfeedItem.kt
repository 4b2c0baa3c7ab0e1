/*
 * Declares an empty newsfeed item class with an empty nested wrapper class.
 */
package com.lannoren.appmakerstorenative.gadgets.dogpal.model

class NewsfeedItem {
    class RealmNewsfeedItemWrapper
}
