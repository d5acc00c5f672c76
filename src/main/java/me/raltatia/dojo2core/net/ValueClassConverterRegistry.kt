package me.raltatia.dojo2core.net

import java.lang.reflect.Type

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Type-keyed `String` converter registration for single-property value classes whose
 * string value is emitted on the wire. Lookup hashes on the `java.lang.reflect.Type` itself.
 *
 * [stringConverter] also runs for bodies, so a registered value class flowing as a `@Body` is
 * routed through the same registry as a path/query param.
 *
 * @property converters `Type` → wire-converter map. An exact hit always wins.
 * @property failFastPackagePrefix  optional gate: a [stringConverter] request for a type whose name
 *   starts with this prefix and has NO registered converter THROWS instead of returning `null`; every
 *   other unmatched type still returns `null` so the remaining factories handle it. `null` (default)
 *   disables the gate.
 */
class ValueClassConverterRegistry(
    private val converters: Map<Class<*>, Converter<*, String>>,
    private val failFastPackagePrefix: String? = null,
) : Converter.Factory() {
    /**
     * Throws IllegalStateException from the check when the fail-fast prefix matches an
     * unregistered type name.
     */
    override fun stringConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<*, String>? {
        // The map is keyed by Class, so only a plain Class type can hit; a parameterized type such
        // as a generic wrapper never equals a key and falls through to the gate below.
        converters[type]?.let { return it }
        // An unregistered type inside the fail-fast package means a value class was added without
        // wiring its converter — fail here rather than deep in serialization.
        failFastPackagePrefix?.let { prefix ->
            check(!type.typeName.startsWith(prefix)) {
                "No wire converter registered for domain label type $type — add it to the registry"
            }
        }
        // Returning null lets Retrofit try the remaining factories for this type.
        return null
    }

    /**
     * With no converters and no prefix, stringConverter always returns null.
     */
    companion object {
        /** A registry with no converters and no fail-fast gate. */
        val empty: ValueClassConverterRegistry = ValueClassConverterRegistry(emptyMap())
    }
}
