package net.garnelia.vmware;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnelia.R;
import net.garnelia.utils.RecyclerViewHolder;

import org.jdom2.Element;

/**
 * The recent tasks of a vSphere object: one row per TaskInfo, with its entity, operation, state and
 * times.
 */
public class VmwareTaskAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private final LayoutInflater inflater;
    private List<Element> list = new ArrayList<>();

    public VmwareTaskAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public List<Element> getList() {
        return list;
    }

    public void setList(List<Element> list) {
        this.list = list;
    }

    /** A null TaskInfo (a task whose info could not be read) is left out. */
    public synchronized void addTask(Element taskInfo) {
        if (taskInfo != null) list.add(taskInfo);
    }

    /** Newest first, by the time each task was queued. */
    public synchronized void sort() {
        Collections.sort(list, (a, b) -> VMwareAPI.valueForName(b, "queueTime").compareTo(VMwareAPI.valueForName(a, "queueTime")));
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(inflater.inflate(R.layout.row_two_lines, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        Element task = list.get(position);
        String state = VMwareAPI.valueForName(task, "state");
        String operation = VMwareAPI.valueForName(task, "descriptionId");
        if (operation.isEmpty()) operation = VMwareAPI.valueForName(task, "name");

        ((TextView) holder.itemView.findViewById(R.id.textView)).setText(VMwareAPI.valueForName(task, "entityName") + ": " + operation);

        String details = state;
        if (state.equals("running") && !VMwareAPI.valueForName(task, "progress").isEmpty())
            details += " " + VMwareAPI.valueForName(task, "progress") + "%";
        if (state.equals("error"))
            details += ": " + VMwareAPI.valueForName(VMwareAPI.elementForName(task, "error"), "localizedMessage");
        String time = VMwareAPI.valueForName(task, "completeTime");
        if (time.isEmpty()) time = VMwareAPI.valueForName(task, "queueTime");
        if (!time.isEmpty()) details += " - " + time.replace('T', ' ').replaceAll("\\..*$", "");
        ((TextView) holder.itemView.findViewById(R.id.textView2)).setText(details);

        ((ImageView) holder.itemView.findViewById(R.id.imageView)).setImageResource(
                state.equals("success") ? R.drawable.status_green : state.equals("error") ? R.drawable.status_red : R.drawable.status_yellow);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
