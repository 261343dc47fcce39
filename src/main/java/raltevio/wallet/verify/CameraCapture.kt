package raltevio.wallet.verify

/** The array's values as a set, or an empty set for null. */
internal fun IntArray?.orEmptySet(): Set<Int> = this?.toSet() ?: emptySet()
