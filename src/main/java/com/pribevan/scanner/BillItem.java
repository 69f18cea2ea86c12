package com.pribevan.scanner;

/**
 * Holds one stored delivery, a DELIVERYDETAILS row, exactly as read. Every value stays a String,
 * with no parsing or validation.
 */
public class BillItem {

	String id;
	String customerUcid;
	String paymentStatus;
	String orderNo;
	String customerName;
	String date;
	String totalPrice;
	String address;
	String deliveryTime;
	String deliveryPrice;
	String customerId;
	String distance;
	String comUcid;
	String telephone;
	String currency;
	
	/**
	 * The parameter order differs from the field order. Callers must pass customerName before
	 * orderNo, paymentStatus after orderNo, and address before date.
	 */
	public BillItem(String id, String customerUcid, String customerName, String orderNo, String paymentStatus, String address, String date,
			String deliveryTime, String distance, String totalPrice, String deliveryPrice,String customerId, String comUcid,String telephone,String currency) {
		this.id = id;
		this.customerUcid = customerUcid;
		this.paymentStatus = paymentStatus;
		this.customerName = customerName;
		this.date = date;
		this.orderNo = orderNo;
		this.totalPrice = totalPrice;
		this.address = address;
		this.deliveryTime = deliveryTime;
		this.distance = distance;
		this.deliveryPrice = deliveryPrice;
		this.customerId = customerId;
		this.comUcid = comUcid;
		this.telephone = telephone;
		this.currency = currency;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getDistance() {
		return distance;
	}
	
	public String getCustomerId() {
		return customerId;
	}
	
	public String getCustomerName() {
		return customerName;
	}
	
	public String getTelephone() {
		return telephone;
	}
	
	public String getOrderNo() {
		return orderNo;
	}
	
	public String getPaymentStatus()
	{
		return paymentStatus;
	}
	
	public String getDeliveryTime() {
		return deliveryTime;
	}
	
	public String getTotalPrice() {
		return totalPrice;
	}
	
	
}
