/*
 * Fills one property row. It loads the cover, shows the minimum price in the currency saved in
 * preferences, and for discounted "Ean" properties strikes that price through and shows the promo
 * price and percentage. It also sets the name, two rating bars and a footer colour that depends on
 * the property type. Rows are reused, so each branch undoes what the other branch sets. bind also
 * writes to the Property: it sets wasAnimated so the rating animation plays only once per
 * property.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tormeren.app.R;
import com.tormeren.app.WeHostelApplication;
import com.tormeren.app.domain.Property;
import com.tormeren.app.utils.ProgressBarAnimation;

@EViewGroup(R.layout.hostel_item)
public class HostelItemView extends LinearLayout {

	public HostelItemView(Context context) {
		super(context);
	}
	
	/**
	 * Filled from the layout during inflation. bind uses them directly for paint flags and reaches
	 * all other views through aq.
	 */
	@ViewById TextView price, currency;
	
	public void bind(AQuery aq, Property property){
		aq.id(R.id.event_cover).progress(R.id.progress).image(property.getImages().getCover(),true,true,500,0);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The saved currency falls back to the application default. Only "USD", "EUR" and "GBP"
        // are matched. Any other value leaves priceValue at 0 and the symbol "$", so the row shows
        // "$" and "0.0". Float.parseFloat throws NumberFormatException on non-numeric price text,
        // and nothing here catches it.
        String currencyPref = sharedPrefs.getString("prefCurrency", WeHostelApplication.getDefaultcurrency());
        String simbol = "$";
        float priceValue = 0;
		if( currencyPref.equals("USD") ){
			priceValue = Float.parseFloat(property.getMin_price().getUSD());
		}
        if( currencyPref.equals("EUR") ){
            priceValue = Float.parseFloat(property.getMin_price().getEUR());
            simbol = "€";
        }
        if( currencyPref.equals("GBP") ){
            priceValue = Float.parseFloat(property.getMin_price().getGBP());
            simbol = "£";
        }
        aq.id(R.id.currency).text(simbol);
        // String.valueOf(float) always keeps a decimal part, so a price of 12 shows as "12.0".
        aq.id(R.id.price).text(String.valueOf(priceValue));
        // In the promo case the regular price text is replaced by previous_rate and struck
        // through. current_rate is shown beside it with the same symbol. OR-ing the flag keeps the
        // views' other paint flags.
        if( property.getProvider().equals("Ean") && property.getPromo().isHas_discount() ){
            float previuosPrice =  property.getPromo().getPrevious_rate();
            aq.id(R.id.price).text(String.valueOf(previuosPrice));
            float promoPrice =  property.getPromo().getCurrent_rate();
            currency.setPaintFlags(currency.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
            price.setPaintFlags(price.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
            aq.id(R.id.promoCurrency).visibility(View.VISIBLE).text(simbol);
            aq.id(R.id.promoPrice).visibility(View.VISIBLE).text(String.valueOf(promoPrice));
            // intValue truncates toward zero, so a discount of 15.7 shows as " -15%".
            aq.id(R.id.promoText).visibility(View.VISIBLE).text(" -"+String.valueOf(Float.valueOf(property.getPromo().getDiscount_percentaje()).intValue())+"%");
            aq.id(R.id.promoPercentage).visibility(View.VISIBLE);

        }else{
            // Rows are recycled, so the strike-through and promo fields left by an earlier
            // discounted row must be cleared here. The other paint flags stay.
            currency.setPaintFlags(currency.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            price.setPaintFlags(price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            aq.id(R.id.promoCurrency).visibility(View.GONE);
            aq.id(R.id.promoPrice).visibility(View.GONE);
            aq.id(R.id.promoText).visibility(View.GONE);
            aq.id(R.id.promoPercentage).visibility(View.GONE);
        }
		

		aq.id(R.id.name).text(property.getName());
		// With a maximum of 100, ratingNew shows a percentage.
		aq.id(R.id.ratingNew).getProgressBar().setMax(100);
		// The average rating is used only when both the average and the star rating are nonzero.
		// An average of 80 sets ratingNew to 80 and the rating bar's progress to 400.
		if( property.getRating().getAverage_rating() != 0 &&  property.getRating().getStar_rating() != 0 ){
            aq.id(R.id.rating).getRatingBar().setProgress(property.getRating().getAverage_rating() * 5);
            aq.id(R.id.ratingNew).getProgressBar().setProgress(property.getRating().getAverage_rating());
        }else{
            // Fall back to the star rating, animated only once per property
            aq.id(R.id.rating).getRatingBar().setProgress((property.getRating().getStar_rating() * 20) * 5);
            aq.id(R.id.ratingNew).getProgressBar().setProgress(property.getRating().getStar_rating() * 20);
            if( !property.isWasAnimated() ){
                ProgressBarAnimation anim = new ProgressBarAnimation(aq.id(R.id.ratingNew).getProgressBar(), 0, property.getRating().getStar_rating() * 20);
                anim.setDuration(1000);
                aq.id(R.id.ratingNew).getProgressBar().startAnimation(anim);
                // Once this flag is set, later binds of the same property set both rating bars
                // without animating.
                property.setWasAnimated(true);
            }
        }

		// Only the exact text "HOTEL" gets the green footer; every other type gets blue.
		if(property.getType().equals("HOTEL")){
			aq.id(R.id.bottomSide).backgroundColor(Color.rgb(81, 205, 153));
		}else{
			aq.id(R.id.bottomSide).backgroundColor(Color.rgb(0, 186, 255));
		}


		
	}
}
