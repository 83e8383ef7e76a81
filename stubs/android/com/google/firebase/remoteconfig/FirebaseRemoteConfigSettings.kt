// Stand-in for Firebase Remote Config's settings (the cloud can't be had): only the members this app calls.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(
    val minimumFetchIntervalInSeconds: Long,
    val fetchTimeoutInSeconds: Long
) {
    class Builder {
        private var intervalo = 43200L
        private var tempoLimite = 60L

        fun setMinimumFetchIntervalInSeconds(duration: Long) = apply { intervalo = duration }
        fun setFetchTimeoutInSeconds(duration: Long) = apply { tempoLimite = duration }
        fun build() = FirebaseRemoteConfigSettings(intervalo, tempoLimite)
    }
}
