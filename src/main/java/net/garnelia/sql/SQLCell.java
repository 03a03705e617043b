/*
 * Wraps one table cell value, which is set once and then only read.
 */
package net.garnelia.sql;

public class SQLCell {

    private Object _data;

    public SQLCell(Object data) {
        _data = data;
    }

    public final Object getData() {
        return _data;
    }

}
