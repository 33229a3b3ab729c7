/*
 * Holds one event's fields as nullable values, and only the two public constructors can build one.
 * The standard form takes a StandardEventCategory and stores its string as category. The custom
 * form requires an action and makes category optional. In both forms every other field defaults to
 * null.
 */
package co.ab180.airbridge.event

/** An event to track: a standard one by its [StandardEventCategory], or a custom one by its action. */
class Event private constructor(
    val category: String?,
    val action: String?,
    val label: String?,
    val value: Float?,
    val attributes: Map<String, *>?,
    val customAttributes: Map<String, *>?,
    @Suppress("UNUSED_PARAMETER") standard: Boolean
) {
    @JvmOverloads
    constructor(
        category: StandardEventCategory,
        action: String? = null,
        label: String? = null,
        value: Float? = null,
        attributes: Map<String, *>? = null,
        customAttributes: Map<String, *>? = null
    ) : this(category.value, action, label, value, attributes, customAttributes, true)

    /**
     * The argument order differs from the standard form because action comes first, so
     * Event("add", "shop") sets action "add" and category "shop".
     */
    @JvmOverloads
    constructor(
        action: String,
        category: String? = null,
        label: String? = null,
        value: Float? = null,
        attributes: Map<String, *>? = null,
        customAttributes: Map<String, *>? = null
    ) : this(category, action, label, value, attributes, customAttributes, false)
}
