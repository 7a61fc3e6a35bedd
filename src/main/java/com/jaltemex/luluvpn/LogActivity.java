/*
 * Shows every stored log line, oldest first, one per list row. The lines are read once in
 * onCreate, so lines added later appear only when the activity is created again.
 */
package com.jaltemex.luluvpn;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltemex.common.MyDatabaseHelper;

/** Lists the lines that MyDatabaseHelper.addLog stored. */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        ListView list = findViewById(R.id.log_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                MyDatabaseHelper.getInstance(getApplicationContext()).getLogs()));
    }
}
