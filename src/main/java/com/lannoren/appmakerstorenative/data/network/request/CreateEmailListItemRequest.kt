/*
 * Declares an empty class with no members or supertype.
 */
package com.lannoren.appmakerstorenative.data.network.request

class CreateEmailListItemRequest
