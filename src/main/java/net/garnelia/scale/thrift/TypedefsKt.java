/*
 * Declares an empty final class with no fields, methods or constants.
 */
package net.garnelia.scale.thrift;

public final class TypedefsKt {
}
