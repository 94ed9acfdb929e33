/*
 * Shows a scrollable text dump of the whole local database, built once when the view is created.
 * The table names come from sqlite_master in name order, and each table is queried in full. Each
 * table becomes one TextView with its name followed by DatabaseUtils' text form of its rows. The
 * database is opened and closed inside onCreateView, so the screen is a snapshot and does not
 * refresh while it stays open.
 */
package de.obvivex.tksuitees.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.obvivex.tksuitees.R;

/**
 * Developer-mode screen that lists every local table with its rows.
 */
public class DatabaseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getActivity() can be null while attaching; the title is then left as it was.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.menu_database);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout tables = new LinearLayout(getContext());
        tables.setOrientation(LinearLayout.VERTICAL);

        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Binding "table" as a parameter keeps indexes and views out, but internal tables such as
        // sqlite_sequence, which AUTOINCREMENT creates, are listed too.
        Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name",
                new String[]{"table"});
        while (names.moveToNext()) {
            // One text block per table: its name, then the dump of all its rows
            Cursor rows = db.query(names.getString(0), null, null, null, null, null, null);
            TextView table = new TextView(getContext());
            table.setText(names.getString(0) + "\n" + DatabaseUtils.dumpCursorToString(rows));
            rows.close();
            tables.addView(table);
        }
        names.close();
        // Both cursors are closed and their text is already copied into views, so nothing on
        // screen needs the connection after this.
        dbHelper.close();

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(tables);
        return scrollView;
    }
}
