package com.pribevan.scanner;

/**
 * Holds one bill line exactly as received. Every value stays a String, with no parsing or
 * validation.
 */
public class BillItem {

	String itemName;
	String itemCode;
	String date;
	String orderRef;
	String category;
	String time;
	String quantity;
	String price;
	String currency;
	String note;
	String status;
	String location;
	String timeSlot;
	String amountDue;
	String remark;
	
	/**
	 * The parameter order differs from the field order. Callers must pass category before
	 * orderRef, date after orderRef, and price before time.
	 */
	public BillItem(String itemName, String itemCode, String category, String orderRef, String date, String price, String time,
			String currency, String location, String quantity, String note,String status, String timeSlot,String amountDue,String remark) {
		this.itemName = itemName;
		this.itemCode = itemCode;
		this.date = date;
		this.category = category;
		this.time = time;
		this.orderRef = orderRef;
		this.quantity = quantity;
		this.price = price;
		this.currency = currency;
		this.location = location;
		this.note = note;
		this.status = status;
		this.timeSlot = timeSlot;
		this.amountDue = amountDue;
		this.remark = remark;
	}
	
	public String getPrice() {
		return price;
	}
	
	public String getRemark() {
		return remark;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getAmountDue() {
		return amountDue;
	}
	
	public String getOrderRef() {
		return orderRef;
	}
	
	public String getDate()
	{
		return date;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getQuantity() {
		return quantity;
	}
	
	
}
