/*
 * Captures the migration adapter, a list and position, and three AtomicReferences, so that a
 * migration step can run later as a Runnable. Kind 0 calls MigrationAdapter.confirmMigration and
 * any other kind calls performMigration, both with the same six arguments in the same order.
 * Because the references themselves are stored, a value set through them by one step is seen by
 * any other code holding the same AtomicReference objects.
 */
package net.garnelia.vmware;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class VirtualMachineRefreshTask implements Runnable {
    public final int kind;
    public final VirtualMachineActivity.MigrationAdapter adapter;
    public final AtomicReference firstReference;
    public final List items;
    public final int position;
    public final AtomicReference secondReference;
    public final AtomicReference thirdReference;

    /**
     * The list and references are stored as given and not copied, so changes the caller makes
     * before run executes are what the static method sees.
     */
    public VirtualMachineRefreshTask(VirtualMachineActivity.MigrationAdapter adapter, AtomicReference firstReference, List items, int position, AtomicReference secondReference, AtomicReference thirdReference, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.firstReference = firstReference;
        this.items = items;
        this.position = position;
        this.secondReference = secondReference;
        this.thirdReference = thirdReference;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                VirtualMachineActivity.MigrationAdapter.confirmMigration(this.adapter, this.firstReference, this.items, this.position, this.secondReference, this.thirdReference);
                return;
            default:
                VirtualMachineActivity.MigrationAdapter.performMigration(this.adapter, this.firstReference, this.items, this.position, this.secondReference, this.thirdReference);
                return;
        }
    }
}
