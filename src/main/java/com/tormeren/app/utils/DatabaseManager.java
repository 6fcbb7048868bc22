/*
 * Gives one process-wide access point to the ORMLite DAOs for MyBooking and MyBookingDetail rows,
 * all reached through a single DatabaseHelper. init must run before getInstance, which otherwise
 * returns null. Each method catches SQLException and only prints its stack trace, so a failed
 * query returns null and a failed write silently does nothing.
 */
package com.tormeren.app.utils;

import android.content.Context;

import com.j256.ormlite.table.TableUtils;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.domain.MyBookingDetail;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {

    private DatabaseHelper helper;
    private static DatabaseManager instance;

    /**
     * Only the first call creates the instance, and later calls with another Context are ignored.
     */
    public static void init(Context ctx){
        if(instance==null){
            instance = new DatabaseManager(ctx);
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static DatabaseManager getInstance(){
        return instance;
    }

    private DatabaseManager(Context ctx){
        helper = new DatabaseHelper(ctx);
    }

    private DatabaseHelper getHelper(){
        return helper;
    }

    public List<MyBooking> getAllBookings(){
        List<MyBooking> bookings = null;
        try {
            // On SQLException this returns null rather than an empty list, so callers must check
            // for null.
            bookings = getHelper().getMyBookingDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookings;
    }

    public void deleteAllBookings(){
        try {
            // clearTable deletes every row of the MyBooking table but keeps the table itself.
            TableUtils.clearTable(getHelper().getConnectionSource(), MyBooking.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addBookings(MyBooking booking){
        try {
            // create always inserts a new row, while addBookingDetails uses createOrUpdate.
            getHelper().getMyBookingDao().create(booking);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateBookings(MyBooking booking){
        try {
            getHelper().getMyBookingDao().update(booking);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<MyBookingDetail> getAllBookingDetails(){
        List<MyBookingDetail> bookingDetails = null;
        try {
            bookingDetails = getHelper().getMyBookingDetailDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookingDetails;
    }

    public MyBookingDetail getBookingDetails(int id){
        MyBookingDetail bookingDetails = null;
        try {
            // Returns null both when no row has this id and when the query fails.
            bookingDetails = getHelper().getMyBookingDetailDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookingDetails;
    }

    public void deleteAllBookingDetails(){
        try {
            TableUtils.clearTable(getHelper().getConnectionSource(), MyBookingDetail.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addBookingDetails(MyBookingDetail bookingDetail){
        try {
            // createOrUpdate inserts the row, or updates it when a row with the same id already
            // exists, so repeated calls do not duplicate a detail.
            getHelper().getMyBookingDetailDao().createOrUpdate(bookingDetail);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateBookingDetails(MyBookingDetail bookingDetails){
        try {
            getHelper().getMyBookingDetailDao().update(bookingDetails);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
