/*
 * Generic ORMLite data access for one entity type, taken by reflection from the subclass's generic
 * superclass argument. The Dao comes from the DatabaseHelper singleton, so it uses the currently
 * opened user database. Every operation catches SQLException and prints it, so callers get no
 * exception: selectAll and queryById return null on failure, and writes fail silently.
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.util.LogUtil;

import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;
import java.util.List;

public class BaseDao<T> {

	private static final String TAG = "BaseDao";

	private static final boolean ISLOG = false;

	public Context context;

	public Dao<T, Integer> dao;

	public BaseDao(Context context) {
		super();
		this.context = context;
		Class<T> entityClass;
		try {
			// Works only when called through a subclass that fixes T, such as one declared as
			// extending BaseDao<SomeBean>; with no such type argument the cast fails.
			entityClass = (Class<T>) ((ParameterizedType) this.getClass()
					.getGenericSuperclass()).getActualTypeArguments()[0];
			dao = DatabaseHelper.getInstance(context).getDao(entityClass);
		} catch (SQLException e) {
			// On SQLException the dao field stays null.
			e.printStackTrace();
		}
	}

	public void insert(T t) {
		try {
			int result = dao.create(t);
			LogUtil.e(TAG, "insert  ::" + t.getClass() + " ::" + result, ISLOG);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(T t) {
		try {
			dao.delete(t);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads all rows and deletes them as a list; the check skips the delete when selectAll
	 * returned null or nothing.
	 */
	public void deleteAll() {
		try {
			List<T> list = selectAll();
			if (list != null && list.size() > 0) {
				dao.delete(list);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(T t) {
		try {
			dao.update(t);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<T> selectAll() {
		List<T> result = null;
		try {
			result = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public T queryById(int id) {
		T t = null;
		try {
			t = dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return t;
	}

}
