/*
 * Lists recorded activities, one row each with a type icon, title, duration, distance with its
 * unit and start time. Whether distances use metric units is read once from the member profile
 * when the adapter is built and then applied to every row, so a later change of unit setting shows
 * only in a new adapter. Rows reuse their child views through a holder stored in the view's tag.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.Activity2;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;

import java.util.List;

public class SportListAdapter extends BaseAdapter {

    /**
     * The true default is overwritten by the constructor.
     */
    private boolean metric = true;//unit
    private final List<Activity2> sportRecords;
    private final Context mContext;

    public SportListAdapter(List<Activity2> sportRecords, Context context) {
        this.sportRecords = sportRecords;
        this.mContext = context;
        // Any unit setting other than "metric", in any letter case, turns metric off.
        metric = MelridorUtils.getDatabase(mContext).getMemberProfile().getSystemUnit().equalsIgnoreCase("metric");
    }

    @Override
    public int getCount() {
        return sportRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return sportRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SportViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.listview_style_sport, null);
            holder = new SportViewHolder();
            holder.sportImage = (ImageView) convertView.findViewById(R.id.img);
            holder.name = (TextView) convertView.findViewById(R.id.type_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
            holder.distanceUnitView = (TextView) convertView.findViewById(R.id.distance_unit);
            holder.startTimeView = (TextView) convertView.findViewById(R.id.start_time);
            convertView.setTag(holder);
        } else {
            holder = (SportViewHolder) convertView.getTag();
        }

        // The icon is found by name at run time: type id 3 looks up the drawable named
        // "health_ic_3" in this app's package, and getIdentifier returns 0 when there is none.
        int actId = mContext.getResources().getIdentifier("health_ic_" + sportRecords.get(position).getTypeId(), "drawable", mContext.getPackageName());
        // fall back to the generic icon when the type has no drawable of its own
        if (actId == 0) actId = R.drawable.health_ic_10;
        holder.sportImage.setImageResource(actId);
        holder.name.setText(sportRecords.get(position).getTitle());
        holder.timeView.setText(AppUtils.formatDuration(sportRecords.get(position).getStats().getDuration(), true));
        // The distance text and the unit label get the same metric flag and type id. Changing the
        // arguments of one call without the other can pair a number with the wrong unit.
        holder.distanceView.setText(MelridorUtils.formatDistance(mContext, sportRecords.get(position).getStats().getDistance(), metric, sportRecords.get(position).getTypeId(), false));
        holder.distanceUnitView.setText(MelridorUtils.getDistanceUnitResId(metric, sportRecords.get(position).getTypeId()));
        // Every occurrence of the record's timezone text is cut out of the start time, so a start
        // time of "07:30+08:00" with timezone "+08:00" shows as "07:30".
        holder.startTimeView.setText(sportRecords.get(position).getStartTime().replace(sportRecords.get(position).getTimezone(), ""));
        return convertView;
    }

    class SportViewHolder {
        ImageView sportImage;
        TextView name;
        TextView timeView;
        TextView distanceView;
        TextView distanceUnitView;
        TextView startTimeView;
    }
}
