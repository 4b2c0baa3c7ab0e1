/*
 * Declares an empty forecast model class with no members.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast.model

class ForecastItem
