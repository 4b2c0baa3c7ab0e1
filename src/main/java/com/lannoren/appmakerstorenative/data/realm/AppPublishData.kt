/*
 * Declares an empty class with no members or supertype.
 */
package com.lannoren.appmakerstorenative.data.realm

class AppPublishData
