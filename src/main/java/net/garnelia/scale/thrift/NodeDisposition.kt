/*
 * Maps the four integer wire values 0 to 3 to enum constants and back.
 */
package net.garnelia.scale.thrift

enum class NodeDisposition(@JvmField val value : Int )
{
    IN (0),
    EVACUATED (1),
    OUT (2),
    UNKNOWN (3);

    companion object
    {
        @JvmStatic
        fun findByValue(value : Int) : NodeDisposition?
        {
            // Any value outside 0..3, such as 4 or -1, yields null rather than an exception.
            return when(value)
            {
                0 -> IN
                1 -> EVACUATED
                2 -> OUT
                3 -> UNKNOWN
                else -> null
            }
        }
    }
}
