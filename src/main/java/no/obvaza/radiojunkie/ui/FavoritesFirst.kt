/*
 * Orders favorite stations before the others by swapping the arguments, so true sorts first; equal
 * flags compare as 0.
 */
package no.obvaza.radiojunkie.ui

import no.obvaza.radiojunkie.model.RadioStation

class FavoritesFirst : Comparator<RadioStation> {
    override fun compare(a: RadioStation, b: RadioStation): Int = compareValues(b.isFavorite, a.isFavorite)
}
