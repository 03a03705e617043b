/*
 * Routes a callback to DNSRecordsActivity by code: action 0 reports an added record, and any other
 * value reports a finished refresh.
 */
package net.garnelia.windows.dns;

public final class DNSRecordsTask implements Runnable {
	public final int action;
	public final DNSRecordsActivity activity;

	public DNSRecordsTask(DNSRecordsActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0:
				DNSRecordsActivity.runRecordAdded(activity);
				return;
			default:
				DNSRecordsActivity.runRefreshFinished(activity);
				return;
		}
	}
}
