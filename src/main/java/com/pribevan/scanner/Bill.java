/*
 * Holds one order as twenty-three strings that the constructor sets once. Only seven fields have
 * getters, and four of those getters use a different name than the field they return: getId reads
 * billId, getOrderId reads orderNo, getOrderTime reads time and getPrice reads amount.
 */
package com.pribevan.scanner;

/**
 * One past order of a driver, holding the values of one ORDER_DATA exactly as received.
 */
public class Bill {

	String businessName;
	String accepted;
	String date;
	String orderNo;
	String status;
	String amount;
	String item;
	String itemQty;
	String itemAmount;
	String driverId;
	String comUcid;
	String ucidName;
	String address;
	String number;
	String time;
	String billId;
	String delivered;
	String businessType;
	String businessAddress;
	String driverStatus;
	String distance;
	String deliveryPrice;
	String currency;

	/**
	 * Every parameter is a String, passed in the same order as the fields. Neighbours such as date
	 * and orderNo, or distance, deliveryPrice and currency, can be swapped by a caller without any
	 * compile error.
	 */
	public Bill(String businessName, String accepted, String date, String orderNo, String status, String amount,
			String item, String itemQty, String itemAmount, String driverId, String comUcid, String ucidName,
			String address, String number, String time, String billId, String delivered, String businessType,
			String businessAddress, String driverStatus, String distance, String deliveryPrice, String currency) {
		this.businessName = businessName;
		this.accepted = accepted;
		this.date = date;
		this.orderNo = orderNo;
		this.status = status;
		this.amount = amount;
		this.item = item;
		this.itemQty = itemQty;
		this.itemAmount = itemAmount;
		this.driverId = driverId;
		this.comUcid = comUcid;
		this.ucidName = ucidName;
		this.address = address;
		this.number = number;
		this.time = time;
		this.billId = billId;
		this.delivered = delivered;
		this.businessType = businessType;
		this.businessAddress = businessAddress;
		this.driverStatus = driverStatus;
		this.distance = distance;
		this.deliveryPrice = deliveryPrice;
		this.currency = currency;
	}

	public String getId() {
		return billId;
	}

	public String getStatus() {
		return status;
	}

	public String getBusinessName() {
		return businessName;
	}

	public String getOrderId() {
		return orderNo;
	}

	public String getOrderTime() {
		return time;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * This is the order total in amount, not deliveryPrice, and it is meant to be shown together
	 * with getCurrency.
	 */
	public String getPrice() {
		return amount;
	}
}
