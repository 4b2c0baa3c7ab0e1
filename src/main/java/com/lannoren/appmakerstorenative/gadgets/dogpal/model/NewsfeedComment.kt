/*
 * Declares an empty comment model class with no members.
 */
package com.lannoren.appmakerstorenative.gadgets.dogpal.model

class NewsfeedComment
