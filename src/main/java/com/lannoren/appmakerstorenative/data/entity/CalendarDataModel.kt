/*
 * Declares an empty type with two empty nested types and no members.
 */
package com.lannoren.appmakerstorenative.data.entity

class CalendarDataModel {
    class CalendarData
    class CalendarDataList
}
