/*
 * Declares an empty class that nests an empty TwitterResponseList class.
 */
package com.lannoren.appmakerstorenative.gadgets.twitter.realm

class TwitterResponse {
    class TwitterResponseList
}
