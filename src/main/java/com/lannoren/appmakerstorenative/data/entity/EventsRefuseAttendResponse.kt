/*
 * Declares an empty response type with no fields or behaviour.
 */
package com.lannoren.appmakerstorenative.data.entity

class EventsRefuseAttendResponse
