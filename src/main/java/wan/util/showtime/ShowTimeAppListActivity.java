/*
 * Lists the apps that have a launcher entry, sorted by their display label, with one checkable row
 * per package. The packageNames list and the adapter's label list are filled in the same loop, so
 * a row position indexes both. Each row's check state starts from the stored boolean for its
 * package, and a tap writes the new state back at once.
 */
package wan.util.showtime;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The apps with a launcher entry, each with a check box. A tap stores the box's state as a boolean
 * under the app's package name, which the services read in the app-list mode.
 */
public class ShowTimeAppListActivity extends ListActivity {
	SharedPreferences prefs;
	/**
	 * Parallel to the adapter rows: entry i is the package shown at position i, and each package
	 * appears at most once.
	 */
	List<String> packageNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The theme is read and applied before super.onCreate. A value other than 0 or 1 sets no
		// theme, and a stored string that is not a number makes parseInt throw.
		int themeValue = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
		ShowTimeApplication.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
		if (themeValue == 0) {
			setTheme(R.style.MyWhiteTheme);
		} else if (themeValue == 1) {
			setTheme(R.style.MyBlackTheme);
		}
		super.onCreate(savedInstanceState);

		PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
		// Sorting happens before duplicates are dropped, so a package with several launcher
		// activities keeps the label that sorts first.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

		List<String> names = new ArrayList<String>();
		for (ResolveInfo app : apps) {
			String packageName = app.activityInfo.packageName;
			// The contains check is a linear scan, so the loop is quadratic in the number of
			// launcher entries.
			if (packageNames.contains(packageName)) continue;
			packageNames.add(packageName);
			names.add(app.loadLabel(pm).toString());
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// setItemChecked only takes effect once a choice mode is set, which is why this loop runs
		// after setChoiceMode.
		for (int i = 0; i < packageNames.size(); i++) {
			list.setItemChecked(i, prefs.getBoolean(packageNames.get(i), false));
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		SharedPreferences.Editor editor = prefs.edit();
		// By the time this callback runs, the list has already toggled the row, so isItemChecked
		// returns the new state. commit writes synchronously.
		editor.putBoolean(packageNames.get(position), list.isItemChecked(position));
		editor.commit();
	}
}
