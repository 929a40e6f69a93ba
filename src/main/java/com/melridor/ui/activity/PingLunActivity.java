/*
 * Lists the comment texts of one stored activity and sends new ones. onCreate loads the activity
 * from HealthDataRepository into the list. The send button posts the trimmed text through
 * CloudSyncer, whose reply carries the updated activity that show redraws. The texts list is the
 * adapter's backing data, so show changes it in place and then notifies the adapter.
 */
package com.melridor.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.customizeclass.data.ActivityComment;
import com.melridor.health.Activity2;
import com.melridor.run.general.R;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments on the stored activity of the "ActivityID" extra, and a field to add one through
 * the cloud (which stores the updated activity).
 */
public class PingLunActivity extends BaseTitleActivity {

    private final List<String> texts = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Is 0 when the extra is missing; that id is then used both for the lookup and for the
     * comment.
     */
    private int activityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_lun);
        setTitle(getString(R.string.String_Comments));
        activityId = getIntent().getIntExtra("ActivityID", 0);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        show(new HealthDataRepository().getActivity(this, activityId));
        final EditText commentEdit = (EditText) findViewById(R.id.edit_comment);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = commentEdit.getText().toString().trim();
                // Blank or whitespace-only input sends nothing and shows no loading dialog.
                if (content.isEmpty())
                    return;
                Loading.show(PingLunActivity.this, false);
                new CloudSyncer().addComment(PingLunActivity.this, activityId, content, new SyncCallbacks.SyncDeviceCallback() {
                    @Override
                    public void onDevice(final Activity2 device) {
                        // runOnUiThread puts the view updates on the main thread; the field is
                        // cleared only after the cloud has returned the updated activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Loading.hide();
                                commentEdit.setText("");
                                show(device);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // The typed text stays in the field, so the user can send it again.
                        Loading.hide();
                        AppUtils.showErrorToast(code, msg);
                    }
                });
            }
        });
    }

    private void show(Activity2 activity) {
        texts.clear();
        // A null activity, when none is stored for that id, leaves the list empty.
        if (activity != null)
            for (ActivityComment comment : activity.getComments())
                texts.add(comment.getContent());
        adapter.notifyDataSetChanged();
    }
}
