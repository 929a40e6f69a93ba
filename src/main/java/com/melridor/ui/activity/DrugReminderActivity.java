/*
 * Lists the stored medication reminders and opens DrugSettingActivity to add or edit one. With no
 * reminders the empty layout and its add button stay on screen; otherwise the content is replaced
 * by a ListView built in code. Every return from DrugSettingActivity reloads the list, whatever
 * the result code, and switches between the two views again.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.health.MedicationRecord;
import com.melridor.run.general.R;
import com.melridor.sync.HealthDataRepository;

import java.util.List;

public class DrugReminderActivity extends BaseTitleActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Filled once in onCreate and later cleared and refilled in place, so the adapter keeps
	 * reading this same list object.
	 */
	private List<MedicationRecord> reminders;
	private ReminderAdapter reminderAdapter;
	private ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drug_reminder);
		findViewById(R.id.btn_add_drug).setOnClickListener(this);
		// The title bar carries a plus image that does the same as the layout's add button.
		setTitle(getString(R.string.String_Medicine_Tips));
		reminders=new HealthDataRepository().getMedications(this);
		mListView=new ListView(this);
		reminderAdapter=new ReminderAdapter();
		mListView.setAdapter(reminderAdapter);
		mListView.setOnItemClickListener(this);
		ImageView ivAddDrug=new ImageView(this);
		ivAddDrug.setImageResource(R.drawable.connectcarex_btn_plus);
		ivAddDrug.setOnClickListener(this);
		addViewRight(ivAddDrug);
		// Shown only when reminders exist; the empty case keeps the layout set above.
		if(reminders.size()!=0){
			setContentView(mListView);	
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// isAdd false together with DrugName tells the settings screen to edit an existing
		// reminder; the request code 0 is not checked when the result comes back.
		startActivityForResult(new Intent(this, DrugSettingActivity.class).putExtra("DrugName",reminders.get(position).getDrugName()).putExtra("isAdd", false), 0);		
	}
	
	/**
	 * The result code and data are ignored, so a cancelled edit still triggers a reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		reminders.clear();
		HealthDataRepository healthDataRepository=new HealthDataRepository();
		reminders.addAll(healthDataRepository.getMedications(this));
		if(reminders.size()==0){
			// Re-inflating the layout creates a new add button, so its listener must be attached
			// again on the next line.
			setContentView(R.layout.activity_drug_reminder);	
			findViewById(R.id.btn_add_drug).setOnClickListener(this);
		}else{
			setContentView(mListView);	
			reminderAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Serves both the layout's add button and the title-bar image, so it does not check which view
	 * was clicked.
	 */
	@Override
	public void onClick(View v){
		startActivityForResult(new Intent(this, DrugSettingActivity.class).putExtra("isAdd", true), 0);
	}
	
	private class ReminderAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return reminders.size();
		}

		@Override
		public Object getItem(int position) {
			return reminders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the cached TextView from their tag instead of calling
			// findViewById again.
			if(convertView==null){
				convertView=View.inflate(DrugReminderActivity.this, R.layout.listview_style_drug_reminder, null);
				holder=new ViewHolder();
				holder.nameView=(TextView) convertView.findViewById(R.id.txtName);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.nameView.setText(reminders.get(position).getDrugName());
			return convertView;
		}
		
		private class ViewHolder{
			TextView nameView;
		}
	}
	

}
