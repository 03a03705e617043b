package net.garnelia.windows.wsus;

import android.os.Bundle;

import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.Date;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

/**
 * One WSUS update (the "updateid" extra): its description, classification, severity, release
 * date and approval state.
 */
public class WSUSUpdateDetailsActivity extends BaseActivity {
	private WindowsAPI windowsAPI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wsus_update_details);
		setTitle(getIntent().getStringExtra("title"));

		windowsAPI = (WindowsAPI) getIntent().getSerializableExtra("windowsAPI");
		final String updateId = getIntent().getStringExtra("updateid");

		showStatus(getString(R.string.loading), true);
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					JsonObject update = windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $s.GetUpdate([Guid]" + WindowsAPI.escapePSArg(updateId) + ") | select -Property Title,Description,UpdateClassificationTitle,MsrcSeverity,CreationDate,IsApproved,IsDeclined").get(0).getAsJsonObject();
					setText(R.id.labelTitle, ITmanUtils.getStringValue(update, "Title"));
					setText(R.id.textDescription, ITmanUtils.getStringValue(update, "Description"));
					setText(R.id.textType, ITmanUtils.getStringValue(update, "UpdateClassificationTitle"));
					setText(R.id.textSeverity, ITmanUtils.getStringValue(update, "MsrcSeverity"));
					// CreationDate arrives as seconds since the epoch.
					setText(R.id.textDate, DateFormat.getDateInstance().format(new Date(update.get("CreationDate").getAsLong() * 1000)));
					setText(R.id.textStatus, update.get("IsDeclined").getAsBoolean() ? "Declined" : update.get("IsApproved").getAsBoolean() ? "Approved" : "Not Approved");
					hideStatus();
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}
}
