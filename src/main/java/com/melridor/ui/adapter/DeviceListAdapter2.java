/*
 * Shows a list of DeviceChoice entries, one row each with an image, name, type and remark. The
 * list is held by reference, so the rows follow whatever the caller puts in it once the adapter is
 * told the data changed. Rows use the view-holder pattern: a recycled row carries its looked-up
 * child views in its tag, so findViewById runs only when a row is first inflated.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.ui.model.DeviceChoice;

import java.util.List;

public class DeviceListAdapter2 extends BaseAdapter {

    private List<DeviceChoice> devices;
    private Context context;

    public DeviceListAdapter2(Context context, List<DeviceChoice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its four
        // child views are cached; otherwise the holder stored in its tag is reused.
        if (convertView == null){
            convertView = View.inflate(context, R.layout.device_list_item_style, null);
            holder = new DeviceViewHolder();
            holder.deviceImage = (ImageView) convertView.findViewById(R.id.device_img);
            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            holder.deviceType = (TextView) convertView.findViewById(R.id.device_type);
            holder.deviceRemark = (TextView) convertView.findViewById(R.id.device_remark);
            convertView.setTag(holder);
        }else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        // All four fields are rewritten on every call, because a recycled row still shows the
        // values of the entry it last displayed.
        holder.deviceImage.setImageResource(devices.get(position).getImageResId());
        holder.deviceName.setText(devices.get(position).getDeviceName());
        holder.deviceType.setText(devices.get(position).getDeviceType());
        holder.deviceRemark.setText(devices.get(position).getRemark());


        return convertView;
    }

    private static class DeviceViewHolder{
        ImageView  deviceImage;
        TextView deviceName;
        TextView deviceType;
        TextView deviceRemark;
    }
}
