/*
 * Holds three group limits as strings (groupMaxNights, groupMaxPax, groupMinNights) with plain
 * accessors, so any numeric comparison must parse them first.
 */
package com.tormeren.app.domain.booking;

public class GroupCriteria {
		
		private String groupMaxNights;
		private String groupMaxPax;
		private String groupMinNights;
		
		public String getGroupMaxNights() {
			return groupMaxNights;
		}
		public void setGroupMaxNights(String groupMaxNights) {
			this.groupMaxNights = groupMaxNights;
		}
		public String getGroupMaxPax() {
			return groupMaxPax;
		}
		public void setGroupMaxPax(String groupMaxPax) {
			this.groupMaxPax = groupMaxPax;
		}
		public String getGroupMinNights() {
			return groupMinNights;
		}
		public void setGroupMinNights(String groupMinNights) {
			this.groupMinNights = groupMinNights;
		}

}
