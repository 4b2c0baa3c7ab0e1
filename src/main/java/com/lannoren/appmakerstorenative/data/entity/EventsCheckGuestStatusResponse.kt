/*
 * Declares an empty response type holding an empty nested list type.
 */
package com.lannoren.appmakerstorenative.data.entity

class EventsCheckGuestStatusResponse {
    class EventsCheckGuestStatusResponseList
}
