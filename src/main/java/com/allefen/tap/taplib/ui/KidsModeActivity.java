/*
 * Builds a multiple-choice list of every launcher activity on the phone and ticks those whose
 * package AllAppsDao already returns. Each tick or untick is written straight through to
 * AllAppsDao. The list rows and the apps list share indexes, which is how a click position maps
 * back to its app.
 */
package com.allefen.tap.taplib.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allefen.tap.taplib.database.AllAppsDao;
import com.allefen.tap.taplib.model.AppModel;

import java.util.List;

/** Kids mode (parental control): the phone's apps, and a tick on each that a child may open. */
public class KidsModeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        final ListView list = new ListView(this);
        // In multiple-choice mode a row's check state is toggled before the click listener runs,
        // so isItemChecked in onItemClick already shows the new state.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        // Read once; later ticks on this screen are saved, but this list is not reloaded.
        List<String> selected = AllAppsDao.getInstance().getAppPackages();
        for (int i = 0; i < apps.size(); i++) {
            adapter.add(apps.get(i).loadLabel(pm).toString());
            // Two launcher entries from one package are ticked together, and unticking either one
            // removes the whole package.
            list.setItemChecked(i, selected.contains(apps.get(i).activityInfo.packageName));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo app = apps.get(position);
                if (list.isItemChecked(position)) {
                    AllAppsDao.getInstance().saveApp(new AppModel(app.loadLabel(pm).toString(), app.activityInfo.packageName, true, true));
                } else {
                    AllAppsDao.getInstance().removeApp(app.activityInfo.packageName);
                }
            }
        });
        setContentView(list);
    }
}
