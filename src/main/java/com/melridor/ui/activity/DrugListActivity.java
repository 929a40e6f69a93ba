/*
 * Shows a list of drug names and returns the chosen one to the caller under the "drug_name" extra
 * with result -1, which is Activity.RESULT_OK. The list always starts with one fixed entry from a
 * string resource, followed by every name that HealthDataRepository.getDrugInfos returns. Typing a
 * name that the repository does not know adds it to the list and saves it through CloudSyncer.
 * Typing a name it already knows returns that name at once.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.health.ActivityType;
import com.melridor.run.general.R;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ui.adapter.DrugListAdapter;

import java.util.ArrayList;
import java.util.List;

public class DrugListActivity extends Activity {
	
	/**
	 * Built over drugNames, so notifyDataSetChanged is what makes a newly added name appear on
	 * screen.
	 */
	private DrugListAdapter drugAdapter;
	private ListView mListView;
	private EditText editDrug;
	private List<String> drugNames = new ArrayList<String>();
	private HealthDataRepository drugManager = new HealthDataRepository();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_drug_list);
		initView();

	}

	public void initView(){
		mListView = (ListView) findViewById(R.id.listview);
		editDrug = (EditText) findViewById(R.id.edit_drug);
		((TextView)findViewById(R.id.title)).setText(getString(R.string.String_Medicine_Setting_Name));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.add_drug).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Input is trimmed, so text made only of spaces is ignored.
				String drugName= editDrug.getText().toString().trim();
				if(drugName.length()>0){
					// A null lookup means the name is new; a new name is saved and shown but not
					// returned, so the user still has to tap it.
					ActivityType tempType=drugManager.getDrugInfo(DrugListActivity.this, drugName);
					if(tempType==null){
						drugNames.add(drugName);
						CloudSyncer syncer=new CloudSyncer();
						ActivityType type=new ActivityType();
						type.setDrugName(drugName);
						syncer.saveActivityType(DrugListActivity.this, type);
						drugAdapter.notifyDataSetChanged();
					}else{
						setResult(-1, new Intent().putExtra("drug_name", drugName));
						finish();
					}
				}
			}
		});
		// The fixed entry is added first, so it sits at position 0 ahead of the stored names.
		drugNames.add(getString(R.string.String_Medicine_Setting_Roupei));
		List<ActivityType> tempList=drugManager.getDrugInfos(this);
		for(ActivityType type:tempList){
			drugNames.add(type.getDrugName());
		}
		drugAdapter = new DrugListAdapter(drugNames, this);
		mListView.setAdapter(drugAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the name by position from drugNames, which assumes the adapter's rows
				// follow drugNames' order.
				setResult(-1, new Intent().putExtra("drug_name", drugNames.get(position)));
				finish();
			}

		});
	}
}
