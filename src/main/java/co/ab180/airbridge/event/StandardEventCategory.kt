/*
 * Fixed event categories, each mapped to the lowercase string stored as an event's category.
 */
package co.ab180.airbridge.event

enum class StandardEventCategory(val value: String) {
    INSTALL("install"),
    OPEN("open"),
    SIGN_UP("sign_up"),
    PURCHASE("purchase")
}
