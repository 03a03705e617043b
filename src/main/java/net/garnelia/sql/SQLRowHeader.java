/*
 * A SQLCell subtype for row headers that stores its value unchanged.
 */
package net.garnelia.sql;

public final class SQLRowHeader extends SQLCell {

    public SQLRowHeader(Object data) {
        super(data);
    }
}
