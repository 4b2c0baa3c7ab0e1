/*
 * Declares an empty class with no members or behaviour of its own.
 */
package com.lannoren.appmakerstorenative.data.realm

class TakeAwayTabsGadgetItems
