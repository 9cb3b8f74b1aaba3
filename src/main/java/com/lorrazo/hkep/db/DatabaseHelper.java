/*
 * Opens one ORMLite SQLite database per user, in a file named after the user name, and keeps it as
 * a process-wide singleton. Each entity's Dao is created once and cached by class simple name for
 * reuse by BaseDao subclasses. A new file gets seven tables. A version bump drops all seven and
 * recreates them, so stored rows are discarded. To switch users, call closeUserDb first so the
 * next named getInstance builds a helper for the new file.
 */
package com.lorrazo.hkep.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorrazo.hkep.db.bean.NoteBean;
import com.lorrazo.hkep.db.bean.PaintBean;
import com.lorrazo.hkep.db.bean.PointF;
import com.lorrazo.hkep.db.bean.RecordsKeepingBean;
import com.lorrazo.hkep.db.bean.TapeBean;
import com.lorrazo.hkep.db.bean.WhiteboardBean;
import com.lorrazo.hkep.db.bean.WhiteboardTextBean;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Overwritten in getInstance before the helper is built, so the file actually opened is per
	 * user.
	 */
	public static String DATABASE_NAME = "mydb.db";

	public final static int VERSION = 4;
	private static DatabaseHelper instance;
	private Map<String, Dao> daos = new HashMap<String, Dao>();

	private static String userName = "";

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	/**
	 * A new helper is built only while instance is null, so a different user name has no effect
	 * until closeUserDb runs. For example, user "amy" opens "amy_DATABASE.db".
	 */
	public static synchronized DatabaseHelper getInstance(Context mContext, String userNameString) {
		if (instance == null) {
			synchronized (DatabaseHelper.class) {
				if (instance == null) {

					if (instance == null || !userName.equals(userNameString)) {
						DATABASE_NAME = userNameString + "_DATABASE" + ".db";
						userName = userNameString;
						instance = new DatabaseHelper(mContext);
					}

				}
			}
		}
		return instance;
	}

	/**
	 * Reuses the last user name passed to the two-argument form.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		return DatabaseHelper.getInstance(context, userName);
	}

	public static synchronized void closeUserDb() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	@Override
	public synchronized Dao getDao(Class clazz) throws SQLException {
		String dbName = clazz.getSimpleName();
		Dao dao = null;
		if (daos.containsKey(dbName)) {
			dao = daos.get(dbName);
		}
		if (dao == null) {
			dao = super.getDao(clazz);
			daos.put(dbName, dao);
		}

		return dao;
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,
						 ConnectionSource connectionSource) {
		try {
			// Runs only when the database file is first created.
			TableUtils.createTable(connectionSource, PointF.class);
			TableUtils.createTable(connectionSource, PaintBean.class);
			TableUtils.createTable(connectionSource, RecordsKeepingBean.class);
			TableUtils.createTable(connectionSource, NoteBean.class);
			TableUtils.createTable(connectionSource, TapeBean.class);
			TableUtils.createTable(connectionSource, WhiteboardBean.class);
			TableUtils.createTable(connectionSource, WhiteboardTextBean.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase,
						  ConnectionSource conn, int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors for tables that do not exist, so a partial schema still
			// upgrades; onCreate then rebuilds all seven tables empty.
			TableUtils.dropTable(conn, PointF.class, true);
			TableUtils.dropTable(conn, PaintBean.class, true);
			TableUtils.dropTable(conn, RecordsKeepingBean.class, true);
			TableUtils.dropTable(conn, NoteBean.class, true);
			TableUtils.dropTable(conn, TapeBean.class, true);
			TableUtils.dropTable(conn, WhiteboardBean.class, true);
			TableUtils.dropTable(conn, WhiteboardTextBean.class, true);
			onCreate(sqliteDatabase, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		// Closes the connection source; closeUserDb also clears the singleton afterwards.
		super.close();
		Set<String> keys = daos.keySet();
		for (String key : keys) {
			Dao dao = daos.get(key);
			dao = null;
		}
	}
}
