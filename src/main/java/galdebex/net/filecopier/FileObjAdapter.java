/*
 * getView lets ArrayAdapter build or reuse the row, then overwrites the text it set from the
 * item's toString() with the item's display name.
 */
package galdebex.net.filecopier;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each picked file by its display name in a checkable row, so the list's multiple choice
 * mode can mark the rows that ClearList removes.
 */
public class FileObjAdapter extends ArrayAdapter<FileObj> {

    public FileObjAdapter(Context context,ArrayList<FileObj> files)
    {
        super(context,android.R.layout.simple_list_item_multiple_choice,files);
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent)
    {
        // The cast holds because the multiple-choice layout's root is a CheckedTextView, which is
        // a TextView.
        TextView row = (TextView)super.getView(position,convertView,parent);
        row.setText(getItem(position).getDisplayName());
        return row;
    }
}
