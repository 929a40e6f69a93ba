/*
 * Shows the seven alarm categories, each with an icon and a name, and returns the tapped row's
 * position under "type" with RESULT_OK. That position is the category number, so the order of both
 * arrays must match the category order used wherever the result is read.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;

public class ClockTypeSetActivity extends BaseTitleActivity {
    /**
     * Parallel to typeNames. Its length sets the row count, so both arrays must stay the same
     * size.
     */
    int typeIcons[] = {
            R.drawable.alarm_pic_getup,
            R.drawable.alarm_pic_sleep,
            R.drawable.alarm_pic_meeting,
            R.drawable.alarm_pic_train,
            R.drawable.alarm_pic_date,
            R.drawable.alarm_pic_party,
            R.drawable.alarm_pic_other
    };
    String typeNames[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_type_set);
        initView();

    }

    public void initView() {
        setTitle(getString(R.string.String_Alarm_Type));
        typeNames = new String[]{
                getString(R.string.String_Type_Get_Up),
                getString(R.string.String_Type_Sleep),
                getString(R.string.String_Type_Meeting),
                getString(R.string.String_Type_Training),
                getString(R.string.String_Type_Dating),
                getString(R.string.String_Type_Party),
                getString(R.string.String_Type_Other)
        };

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(new TypeAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is returned as the category, from 0 for get up to 6 for other.
                setResult(RESULT_OK, new Intent().putExtra("type", position));
                finish();
            }
        });
    }

    private class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typeIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new TextView on every call instead of reusing convertView. This is fine for
            // a fixed seven-row list.
            TextView view = new TextView(ClockTypeSetActivity.this);
            Drawable drawable = getResources().getDrawable(typeIcons[position]);
            // A compound drawable only draws once it has bounds, here its own minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            view.setCompoundDrawables(drawable, null, null, null);
            view.setText(typeNames[position]);
            view.setTextColor(Color.WHITE);
            view.setTextSize(20);
            view.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            view.setCompoundDrawablePadding(dpToPx(10));
            return view;
        }

        public int dpToPx(int value) {
            return AppUtils.dpToPx(ClockTypeSetActivity.this, value);
        }
    }
}
