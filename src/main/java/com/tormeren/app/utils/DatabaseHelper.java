/*
 * Opens the bookings database through ORMLite: both tables are made when the file is first
 * created, and each table's DAO is looked up on first request and kept in a field so later calls
 * reuse it.
 */
package com.tormeren.app.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.domain.MyBookingDetail;

import java.sql.SQLException;

/**
 * The local store of bookings: one table of MyBooking rows and one of MyBookingDetail rows. An
 * upgrade drops both tables, since the backend can fill them again.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "bookings.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<MyBooking, String> myBookingDao;
	private Dao<MyBookingDetail, Integer> myBookingDetailDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, MyBooking.class);
			TableUtils.createTable(connectionSource, MyBookingDetail.class);
		} catch (SQLException e) {
			// Wrapped unchecked because the overridden method cannot declare SQLException; a
			// failed create makes the open fail.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag makes dropTable ignore errors, so a table that is already gone does
			// not stop the upgrade.
			TableUtils.dropTable(connectionSource, MyBooking.class, true);
			TableUtils.dropTable(connectionSource, MyBookingDetail.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// Runs only after both drops, so the tables come back empty with the current schema.
		onCreate(db, connectionSource);
	}

	public Dao<MyBooking, String> getMyBookingDao() throws SQLException {
		if (myBookingDao == null) {
			myBookingDao = getDao(MyBooking.class);
		}
		return myBookingDao;
	}

	/**
	 * Keyed by Integer, while the booking table's DAO is keyed by String.
	 */
	public Dao<MyBookingDetail, Integer> getMyBookingDetailDao() throws SQLException {
		if (myBookingDetailDao == null) {
			myBookingDetailDao = getDao(MyBookingDetail.class);
		}
		return myBookingDetailDao;
	}
}
