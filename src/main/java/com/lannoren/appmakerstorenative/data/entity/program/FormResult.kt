/*
 * Declares an empty type with no fields or behaviour.
 */
package com.lannoren.appmakerstorenative.data.entity.program

class FormResult
