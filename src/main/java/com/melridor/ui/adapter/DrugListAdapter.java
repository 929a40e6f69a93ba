/*
 * Lists drug names with an image button in each row. Tapping the button removes that name: it
 * first passes the name to CloudSyncer.deleteActivityType, then drops it from the same list the
 * adapter reads and refreshes the view. Rows reuse their child views through a holder kept in the
 * view's tag.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.sync.CloudSyncer;
import com.melridor.run.general.R;

import java.util.List;

public class DrugListAdapter extends BaseAdapter {

    Context context;
    List<String> drugNames;

    public DrugListAdapter(List<String> drugNames, Context context) {
        this.drugNames = drugNames;
        this.context = context;
    }

    @Override
    public int getCount() {
        return drugNames.size();
    }

    @Override
    public Object getItem(int position) {
        return drugNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrugViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listview_style_drug_list, null);
            holder = new DrugViewHolder();
            holder.drugNameView = (TextView) convertView.findViewById(R.id.tv_drug_name);
            holder.addButton = (ImageView) convertView.findViewById(R.id.img_add);
            convertView.setTag(holder);
        } else {
            holder = (DrugViewHolder) convertView.getTag();
        }

        holder.drugNameView.setText(drugNames.get(position));
        // A new listener is set on each bind because the row may be recycled from another
        // position. It captures this position, which stays valid because every removal is followed
        // by notifyDataSetChanged, which rebinds the rows.
        holder.addButton.setOnClickListener(new DrugAddClickListener(position));

        return convertView;
    }

    static class DrugViewHolder {
        TextView drugNameView;
        ImageView addButton;
    }

    class DrugAddClickListener implements View.OnClickListener {

        private int pos;

        public DrugAddClickListener(int position) {
            this.pos = position;
        }

        @Override
        public void onClick(View v) {
            // The name is read before the removal below; in the reverse order, pos would point at
            // the next name, or past the end for the last row.
            new CloudSyncer().deleteActivityType(context, drugNames.get(pos));
            drugNames.remove(pos);
            notifyDataSetChanged();
        }
    }

}
