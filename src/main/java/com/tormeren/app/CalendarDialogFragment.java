package com.tormeren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EFragment;
import com.squareup.timessquare.CalendarPickerView;
import com.tormeren.app.utils.DateTimeUtils;
import com.tormeren.app.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dialog for picking a check-in/check-out range. The dates live in static fields, so the latest
 * newInstance call applies to whatever dialog is shown. The callback belongs to the dialog: after a
 * rotation OK hands the dates to the restored target fragment or to the new activity.
 */
@EFragment
public class CalendarDialogFragment extends DialogFragment{

    Calendar nextYear;
    
    OnDateSelectedListener mCallback;
    
    public interface OnDateSelectedListener {
        public void onDateSelected(List<Date> dates);
    }
    
    static Date dateStart;
    static Date dateEnd;
    
    @Bean
    Utils utils;
    
    
    /**
     * The callback must implement OnDateSelectedListener. Otherwise a ClassCastException is thrown
     * before the fragment is returned.
     */
    static CalendarDialogFragment newInstance(String title, Activity callback) {
        CalendarDialogFragment fragment = new CalendarDialogFragment_();
        
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        // Dates from an earlier newInstance call do not carry over.
        dateStart = dateEnd = null;
                
        // get the callback to the parent Activity
        try {
            fragment.mCallback = (OnDateSelectedListener) callback;
        } catch (ClassCastException e) {
            throw new ClassCastException(callback.toString()
                    + " must implement OnEventSelectedListener");
        }

        return fragment;
    }
    static CalendarDialogFragment newInstance(String title, Fragment callback) {
    	CalendarDialogFragment fragment = new CalendarDialogFragment_();
    	
    	Bundle args = new Bundle();
    	args.putString("title", title);
    	fragment.setArguments(args);
    	dateStart = dateEnd = null;
    	
    	// get the callback to the parent Fragment
    	try {
    		fragment.mCallback = (OnDateSelectedListener) callback;
    		fragment.setTargetFragment(callback, 0);
    	} catch (ClassCastException e) {
    		throw new ClassCastException(callback.toString()
    				+ " must implement OnEventSelectedListener");
    	}
    	
    	return fragment;
    }
    
    public static CalendarDialogFragment newInstance(String title, Activity callback, String date_start, String date_end) {
    	
         CalendarDialogFragment fragment = newInstance(title, callback);
         
         // Expects yyyy-MM-dd; Locale.US keeps parsing independent of the device locale. If the
         // end date fails to parse, only dateStart is set and no range is preselected.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
         
 		 try {
 				dateStart = sdf.parse(date_start);
 				dateEnd = sdf.parse(date_end);
 			} catch (Exception e) {							
 				e.printStackTrace();
 			}

        return fragment;
    }
    public static CalendarDialogFragment newInstance(String title, Fragment callback, String date_start, String date_end) {
    	
    	CalendarDialogFragment fragment = newInstance(title, callback);
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    	
    	try {
    		dateStart = sdf.parse(date_start);
			dateEnd = sdf.parse(date_end);
		} catch (Exception e) {							
			e.printStackTrace();
		}
    	
    	return fragment;
    }
    
    public static CalendarDialogFragment newInstance(String title, Activity callback, Date date_start, Date date_end) {
    	
         CalendarDialogFragment fragment = newInstance(title, callback);
         
         // Stores the given Date references as they are.
         dateStart = date_start ;
         dateEnd = date_end;
        
         return fragment;
    }

    public static CalendarDialogFragment newInstance(String title, Fragment callback, Date date_start, Date date_end) {
    	
    	CalendarDialogFragment fragment = newInstance(title, callback);
    	
    	dateStart = date_start ;
    	dateEnd = date_end;
    	
    	return fragment;
    }
    
    @SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        
        // Selection ends one year from now; the start comes from DateTimeUtils. Dates given to
        // newInstance are preselected as the range.
        nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        
        View myFragmentView = getActivity().getLayoutInflater().inflate(R.layout.calendar_fragment, null);      
        
	    final CalendarPickerView calendar = (CalendarPickerView) myFragmentView.findViewById(R.id.calendar_view);        
        Date startDate = DateTimeUtils.getCalendarViewStartDate();
        CalendarPickerView.FluentInitializer init = calendar.init(startDate, nextYear.getTime())
        .inMode(CalendarPickerView.SelectionMode.RANGE);
        if (dateStart != null && dateEnd != null)
        	init.withSelectedDates(Arrays.asList(dateStart, dateEnd));
          
        Button ok = (Button) myFragmentView.findViewById(R.id.ok);        
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 selected means ask for check-in and 1 means ask for check-out. Only two or
				// more selected dates reach the callback and close the dialog.
				if (calendar.getSelectedDates().size() == 0) {
					utils.showToast(getActivity(), getString(R.string.v6_select_checkin));
				} else if (calendar.getSelectedDates().size() == 1) {
					utils.showToast(getActivity(), getString(R.string.v6_select_checkout));
				} else {
					// A dialog restored after a rotation has no callback yet: the target fragment or
					// the new activity takes the dates.
					if (mCallback == null)
						mCallback = (OnDateSelectedListener) (getTargetFragment() != null ? getTargetFragment() : getActivity());
					mCallback.onDateSelected(calendar.getSelectedDates());
					dismiss();
				}
			}
		});
        
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
		    @Override
		    public void onDateSelected(Date date) { 
		    	// The title follows the selection: after the first tap it asks for check-out,
		    	// after the second it prompts for OK.
		    	if(calendar.getSelectedDates().size() == 1) {
		    		getDialog().setTitle(getString(R.string.v6_select_checkout));
		    	} 
		    	if(calendar.getSelectedDates().size() > 1) {
		    		getDialog().setTitle(getString(R.string.v6_press_ok));
		    	}
		    }

		    @Override
		    public void onDateUnselected(Date date) {
		    }
		});
        
        // The title was placed in the arguments by newInstance.
        String title = getArguments().getString("title");

        return new AlertDialog.Builder(getActivity())
        	.setTitle(title)
        	.setView(myFragmentView)
            .create();
    }
       

}
