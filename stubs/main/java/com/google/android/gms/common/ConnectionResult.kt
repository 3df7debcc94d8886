// Stand-in for play-services-base's com.google.android.gms.common.ConnectionResult (see GoogleApiAvailability.kt):
// the two results the stand-in answers, with play-services' values.
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
