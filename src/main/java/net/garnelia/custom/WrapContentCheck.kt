package net.garnelia.custom

private class WrapContentCheck(private val activity: CustomServiceActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        // A missing key counts as false, and has() keeps asBoolean from being called on an absent
        // value.
        return activity.customJson.has("wrapcontent") && activity.customJson.get("wrapcontent").asBoolean
    }
}
