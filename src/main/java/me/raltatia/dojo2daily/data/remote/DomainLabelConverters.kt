package me.raltatia.dojo2daily.data.remote

import me.raltatia.dojo2core.net.ValueClassConverterRegistry
import me.raltatia.dojo2daily.domain.label.BlockId
import retrofit2.Converter

/** Package prefix for domain label value classes. */
const val LABEL_PACKAGE_PREFIX = "me.raltatia.dojo2daily.domain.label."

/**
 * Retrofit encoding converters for domain label value classes,
 * turning each label into its raw `String` value.
 */
val labelConverters: Map<Class<*>, Converter<*, String>> = mapOf(
    BlockId::class.java to object : Converter<BlockId, String> {
        // Only the raw string goes on the wire, so a BlockId becomes the bare path segment with no
        // wrapper or type name.
        override fun convert(id: BlockId): String = id.value
    },
)

/** [ValueClassConverterRegistry] combining [labelConverters] with [LABEL_PACKAGE_PREFIX]. */
val domainLabelConverterRegistry = ValueClassConverterRegistry(
    converters = labelConverters,
    failFastPackagePrefix = LABEL_PACKAGE_PREFIX,
)
