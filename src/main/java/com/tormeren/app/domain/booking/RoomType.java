/*
 * Describes one room type, with descriptive string fields and an availability map that Gson fills
 * from the "availability" key, mapping each key to an array of AvailableDate. Three derived
 * getters walk that map and read only element [0] of every array: the entry count, the smallest
 * bed count and the sum of prices.
 */
package com.tormeren.app.domain.booking;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.Map;

public class RoomType {
		private String basicType;
		private String beds;
		private String code;
		private String description;
		private String ensuite;
		private String extendedType;
		private String guestIncrement;
		private String isPrivate;
		private String label;
		/**
		 * Starts at 0 and changes only through setGuests; nothing here derives it from
		 * availability.
		 */
		private int guests = 0;

        @SerializedName("availability")
		private Map<String, AvailableDate[]> availability;

        /**
         * Counts the map's keys; a null map, as Gson leaves it when the key is absent, throws
         * NullPointerException.
         */
        public int getAvailableDays(){
            return availability.entrySet().size();
        }

        public int getAvailableBeds(){
            // The start value of 100 caps the result: with beds "3" and "5" it returns 3, and with
            // an empty map it returns 100.
            int min = 100;
            Iterator<Map.Entry<String, AvailableDate[]>> itr = availability.entrySet().iterator();
            while(itr.hasNext()){
                Map.Entry<String, AvailableDate[]> e = itr.next();
                // An empty array throws ArrayIndexOutOfBoundsException, and a non-numeric beds
                // string throws NumberFormatException.
                if ( Integer.valueOf(e.getValue()[0].getBeds()) < min){
                    min = Integer.valueOf(e.getValue()[0].getBeds());
                }
            }
            return  min;
        }

        public float getAvailableTotalPriceForBeds(){
            // For example, prices "12.5" and "10" give 22.5, and an empty map gives 0; currency is
            // not read.
            float totalPrice = 0;
            Iterator<Map.Entry<String, AvailableDate[]>> itr = availability.entrySet().iterator();
            while(itr.hasNext()){
                Map.Entry<String, AvailableDate[]> e = itr.next();
                totalPrice += Float.valueOf(e.getValue()[0].getPrice());
            }
            return totalPrice;
        }
		
		public Map<String, AvailableDate[]> getAvailability() {
			return availability;
		}
		
		/**
		 * A single availability entry, whose beds and price strings are parsed by the getters
		 * above.
		 */
		public static class AvailableDate {
            @SerializedName("beds")
			public String beds;
			public String price;
			public String currency;
			
			public String getBeds() {
				return beds;
			}
			public void setBeds(String beds) {
				this.beds = beds;
			}
			public String getPrice() {
				return price;
			}
			public void setPrice(String price) {
				this.price = price;
			}
			public String getCurrency() {
				return currency;
			}
			public void setCurrency(String currency) {
				this.currency = currency;
			}
		}

		public String getBasicType() {
			return basicType;
		}

		public void setBasicType(String basicType) {
			this.basicType = basicType;
		}

		public String getBeds() {
			return beds;
		}

		public void setBeds(String beds) {
			this.beds = beds;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getEnsuite() {
			return ensuite;
		}

		public void setEnsuite(String ensuite) {
			this.ensuite = ensuite;
		}

		public String getExtendedType() {
			return extendedType;
		}

		public void setExtendedType(String extendedType) {
			this.extendedType = extendedType;
		}

		public String getGuestIncrement() {
			return guestIncrement;
		}

		public void setGuestIncrement(String guestIncrement) {
			this.guestIncrement = guestIncrement;
		}

		public String getIsPrivate() {
			return isPrivate;
		}

		public void setIsPrivate(String isPrivate) {
			this.isPrivate = isPrivate;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public int getGuests() {
			return guests;
		}

		public void setGuests(int guests) {
			this.guests = guests;
		}
	}
