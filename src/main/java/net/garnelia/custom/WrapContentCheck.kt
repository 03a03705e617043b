package net.garnelia.custom

private class WrapContentCheck(private val activity: CustomServiceActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        // A missing key counts as false, and has() keeps asBoolean from being called on an absent
        // value.
        return activity.getCustomJson().has("wrapcontent") && activity.getCustomJson().get("wrapcontent").asBoolean
    }
}

/**
 * Whether the page asks for rows sized to their text ("wrapcontent": true).
 */
internal fun wrapContentEnabled(activity: CustomServiceActivity): Boolean = WrapContentCheck(activity)()
