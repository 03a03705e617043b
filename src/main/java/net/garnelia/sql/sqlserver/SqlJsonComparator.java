/*
 * Comparator whose ordering rule is chosen by the selector. It delegates to sort helpers for job
 * steps, log archives, credentials or job run dates.
 */
package net.garnelia.sql.sqlserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;

public final class SqlJsonComparator implements Comparator {

    public final int selector;


    public SqlJsonComparator(int selector) {
        this.selector = selector;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // This is a raw Comparator. Case 0 and the default cast to JsonObject, while cases 1 and 2
        // cast only to JsonElement. Elements of the wrong type throw during sorting.
        switch (selector) {
            case 0:
                return SqlJobHistoryEntryActivity$loadSteps$1.compareByStepId((JsonObject) obj, (JsonObject) obj2);
            case 1:
                return SqlLogsActivity$refresh$2.compareArchiveNo((JsonElement) obj, (JsonElement) obj2);
            case 2:
                return SqlSecurityCredentialsActivity$refresh$2.compareByName((JsonElement) obj, (JsonElement) obj2);
            default:
                return SqlJobHistoryActivity.compareByRunDate((JsonObject) obj, (JsonObject) obj2);
        }
    }
}
