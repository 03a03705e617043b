/*
 * Lists Task Scheduler operational-log events that mention one task on a remote Windows machine.
 * onCreate reads the serialized WindowsAPI and the task JSON from the intent, attaches the inner
 * adapter to the list and calls refresh. refresh runs a PowerShell query off the UI thread, then
 * stores the result in the shared events field on the UI thread and notifies the adapter, which
 * reads that same field for its row count and row contents. Tapping a row opens a dialog with that
 * event's full message.
 */
package net.garnelia.windows.taskscheduler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class TaskSchedulerTaskHistoryActivity extends BaseActivity {
   private WindowsAPI windowsAPI;
   private JsonObject task;
   private JsonArray events;
   private TaskSchedulerHistoryAdapter adapter;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_listview);

      Intent intent = getIntent();
      windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
      // The "task" extra must be a JSON object string with a TaskName member, which refresh reads.
      task = (JsonObject) JsonParser.parseString(intent.getStringExtra("task"));

      adapter = new TaskSchedulerHistoryAdapter(this);
      ((ListView)findViewById(R.id.listView)).setAdapter(adapter);

      // The loading status stays up until the background work in refresh hides it or replaces it
      // with an error.
      showStatus(getString(R.string.loading), true);
      refresh();
   }

   public void refresh() {
      ITmanUtils.runInBackground(new Runnable() {
         @Override
         public void run() {
            try {
               // Regular expression characters are escaped because -match takes a regular expression
               String taskUrl = task.get("TaskName").getAsString().replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
               // Only the newest 500 operational events are read, then filtered on the server to
               // those whose message matches the escaped name; for example "Daily.Job" becomes the
               // pattern "Daily\.Job", so the dot matches only a literal dot.
               final JsonArray loaded = windowsAPI.sendPowershellCommand("Get-WinEvent Microsoft-Windows-TaskScheduler/Operational -MaxEvents 500 | ? { $_.message -match " + WindowsAPI.escapePSArg(taskUrl) + "}");
               hideStatus();
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     // The field is assigned on the UI thread, so the adapter never reads it while
                     // it is being replaced.
                     events = loaded;
                     adapter.notifyDataSetChanged();
                  }
               });
            }
            catch (Exception e) {
               e.printStackTrace();
               // Any failure, such as a bad reply or a missing TaskName, shows the error and
               // closes the activity.
               showMessageAndFinish(e);
            }
         }
      });
   }

   /**
    * Being an inner class, the adapter reads the activity's events field directly, so it shows
    * nothing until refresh has assigned it.
    */
   public class TaskSchedulerHistoryAdapter extends BaseAdapter {
      private final Context context;

      public TaskSchedulerHistoryAdapter(Context context) {
         this.context = context;
      }

      @Override
      public int getCount() {
         // Returning zero while events is still null keeps getItem and getView from being called
         // on a missing array.
         return events == null ? 0 : events.size();
      }

      @Override
      public Object getItem(int i) {
         return events.get(i);
      }

      @Override
      public long getItemId(int i) {
         return i;
      }

      @Override
      public View getView(int i, View reuse, ViewGroup parent) {
         View view = reuse;
         if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A view is inflated only when none is recycled; a recycled row has its texts and
            // click listener overwritten below.
            view = inflater.inflate(R.layout.row_two_lines, parent, false);
         }

         JsonObject event = events.get(i).getAsJsonObject();

         ((TextView)view.findViewById(R.id.textView)).setText(event.get("Message").getAsString());

         // TimeCreated is taken as seconds since the epoch and multiplied by 1000 for
         // milliseconds, e.g. 1700000000 becomes 1700000000000.
         long timeCreated = event.get("TimeCreated").getAsLong();
         SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm aaa");
         ((TextView)view.findViewById(R.id.textView2)).setText(format.format(timeCreated * 1000));

         // The listener is set again on every bind, so a recycled row opens its current event
         // rather than a previous one.
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AlertDialog.Builder builder = new AlertDialog.Builder(TaskSchedulerTaskHistoryActivity.this);
               builder.setMessage(event.get("Message").getAsString());
               builder.setPositiveButton("OK", null);
               builder.show();
            }
         });

         return view;
      }
   }


}
