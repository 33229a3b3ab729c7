package co.ab180.airbridge.event

/**
 * An event to track: a standard one by its [StandardEventCategory], or a custom one by its action.
 */
class Event {
    val category: String?
    val action: String?
    val label: String?
    val value: Float?
    val attributes: Map<String, *>?
    val customAttributes: Map<String, *>?

    @JvmOverloads
    constructor(
        category: StandardEventCategory,
        action: String? = null,
        label: String? = null,
        value: Float? = null,
        attributes: Map<String, *>? = null,
        customAttributes: Map<String, *>? = null
    ) {
        this.category = category.value
        this.action = action
        this.label = label
        this.value = value
        this.attributes = attributes
        this.customAttributes = customAttributes
    }

    @JvmOverloads
    constructor(
        action: String,
        category: String? = null,
        label: String? = null,
        value: Float? = null,
        attributes: Map<String, *>? = null,
        customAttributes: Map<String, *>? = null
    ) {
        this.category = category
        this.action = action
        this.label = label
        this.value = value
        this.attributes = attributes
        this.customAttributes = customAttributes
    }
}
