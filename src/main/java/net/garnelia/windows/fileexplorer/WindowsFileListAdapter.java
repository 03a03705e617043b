/*
 * Adapts a JSON array of file and directory objects, held in the public list field, to rows with
 * an icon, a name and a size. While list is null it reports one row and draws a loading
 * placeholder; once list is set, each element becomes a row. getImageForFile picks the icon from
 * ObjectClass and then Extension. Nothing here calls notifyDataSetChanged, so whoever assigns list
 * has to.
 */
package net.garnelia.windows.fileexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;


public class WindowsFileListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Assigned from outside the class; null means the data is still loading.
     */
    public JsonArray list;

    public static int getImageForFile(JsonObject item) {
        // Directories take priority: an item with ObjectClass "Win32_Directory" gets the folder
        // icon whatever its Extension is.
        if(item != null && item.has("ObjectClass") && item.get("ObjectClass").getAsString().equals("Win32_Directory")) {
            return R.drawable.win_folder;
        }

        if(item != null && item.has("Extension") && !item.get("Extension").isJsonNull()) {
            String extension = item.get("Extension").getAsString();
            if(extension != null) {
                // Matching is exact and case-sensitive, with no leading dot: "exe" matches, but
                // "EXE" or ".exe" falls through to the generic icon.
                if(extension.equals("exe")) return R.drawable.win_exe;
                if(extension.equals("png")) return R.drawable.win_png;
                if(extension.equals("jpg")) return R.drawable.win_jpg;
                if(extension.equals("gif")) return R.drawable.win_gif;
                if(extension.equals("ini")) return R.drawable.win_ini;
                if(extension.equals("txt")) return R.drawable.win_txt;
                if(extension.equals("doc")) return R.drawable.win_doc;
                if(extension.equals("dll")) return R.drawable.win_dll;
            }
        }
        // A null item, a missing or null Extension, or an unlisted extension all end here.
        return R.drawable.win_file;
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        // Recycled rows are ignored; a new view is inflated on every call.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(list == null) {
            row = inflater.inflate(R.layout.row_loading, viewGroup, false);
            return row;
        }

        row = inflater.inflate(R.layout.row_file, viewGroup, false);

        TextView textView = ((TextView) row.findViewById(R.id.textView));
        ImageView imageView = ((ImageView) row.findViewById(R.id.imageView));

        JsonObject file = list.get(i).getAsJsonObject();
        // Only position 0 gets this treatment. The row shows ". . ." with no icon or size, and a
        // nameless item at any other position fails on the Name read.
        if(i == 0 && !file.has("Name")) {
            textView.setText(". . .");
            return row;
        } else {
            String shortName = file.get("Name").getAsString();
        }

        imageView.setImageResource(R.drawable.win_file);
        imageView.setImageResource(getImageForFile(file));


        // The size column is blank when FileSize is missing or JSON null.
        if(file.has("FileSize") && !file.get("FileSize").isJsonNull()) {
            long fileSize = file.get("FileSize").getAsLong();
            ((TextView) row.findViewById(R.id.textView2)).setText(ITmanUtils.formatMem(fileSize));
        } else {
            ((TextView) row.findViewById(R.id.textView2)).setText("");
        }

        // The shown name is rebuilt from FileName and Extension. FileName "report" with Extension
        // "txt" shows "report.txt", and an empty or null Extension shows just "report". FileName
        // must be present.
        String fileText = file.get("FileName").getAsString();
        if (file.has("Extension") && !file.get("Extension").isJsonNull() && file.get("Extension").getAsString().length() > 0) {
            fileText = new StringBuilder(fileText).append(".").append(file.get("Extension").getAsString()).toString();
        }
        textView.setText(fileText);



        return row;
    }

    public WindowsFileListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // One loading row is reported while list is null, matching the placeholder in getView.
        return list == null ? 1 : list.size();
    }

    @Override
    public Object getItem(int i) {
        return list == null ? null : list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

}
