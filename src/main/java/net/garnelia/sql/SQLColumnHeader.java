/*
 * A SQLCell subtype for column headers that adds no behaviour.
 */
package net.garnelia.sql;

public final class SQLColumnHeader extends SQLCell {

    public SQLColumnHeader(Object data) {
        super(data);
    }
}
