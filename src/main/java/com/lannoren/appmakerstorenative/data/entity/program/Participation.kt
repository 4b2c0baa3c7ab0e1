/*
 * Declares an empty type holding an empty nested list type.
 */
package com.lannoren.appmakerstorenative.data.entity.program

class Participation {
    class ParticipationsList
}
