/*
 * Builds its list in code rather than from a layout. Each class name in the array becomes a label
 * through PackageManager, and a tapped row's position maps straight back to the same array index.
 * The one array supplies both the titles and the targets, so the two stay in the same order.
 */
package zenbero.salat.alnaby;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen, the app's launcher: lists the screens named in R.array.activity_000_classes,
 * each under its activity's title, and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] activityClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityClasses = getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        for (String className : activityClasses) {
            try {
                // The ComponentName resolves the class name within this app's package, and the
                // label shown is the one PackageManager reports for that activity.
                titles.add(packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                // A name missing from the manifest is shown as the raw class name. Tapping it
                // makes startActivity throw ActivityNotFoundException.
                titles.add(className);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes activityClasses directly, because titles was filled in the same
        // order with one entry per class.
        startActivity(new Intent().setClassName(this, activityClasses[position]));
    }
}
