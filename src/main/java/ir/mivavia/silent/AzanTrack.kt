package ir.mivavia.silent

/**
 * A bundled sound: key names its raw resource (see AzanAudio.resource), name is shown to the user.
 */
data class AzanTrack(val key: String, val name: String)
