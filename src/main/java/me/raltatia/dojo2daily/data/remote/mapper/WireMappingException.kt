package me.raltatia.dojo2daily.data.remote.mapper

/**
 * A wire payload was *structurally* unusable (e.g. an unparseable daily-prep
 * `date`) and can't be degraded into a domain object.
 */
class WireMappingException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
