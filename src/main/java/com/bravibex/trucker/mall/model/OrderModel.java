/*
 * Plain data holder for one order: each field is written and read only through its own setter and
 * getter, with no checks. order_sum is stored separately from order_unit_price and order_number,
 * and nothing here derives or keeps it consistent with their product.
 */
package com.bravibex.trucker.mall.model;

public class OrderModel {
	private int order_id;
	private String order_state;
	private String order_path;
	private String order_schedule;
	private String order_describe;
	private float order_unit_price;
	private int order_number;
	private float order_sum;
	
	public int getOrder_id() {
		return order_id;
	}
	public void setOrder_id(int order_id) {
		this.order_id = order_id;
	}
	public String getOrder_state() {
		return order_state;
	}
	public void setOrder_state(String order_state) {
		this.order_state = order_state;
	}
	public String getOrder_path() {
		return order_path;
	}
	public void setOrder_path(String order_path) {
		this.order_path = order_path;
	}
	public String getOrder_schedule() {
		return order_schedule;
	}
	public void setOrder_schedule(String order_schedule) {
		this.order_schedule = order_schedule;
	}
	public String getOrder_describe() {
		return order_describe;
	}
	public void setOrder_describe(String order_describe) {
		this.order_describe = order_describe;
	}
	public float getOrder_unit_price() {
		return order_unit_price;
	}
	public void setOrder_unit_price(float order_unit_price) {
		this.order_unit_price = order_unit_price;
	}
	public int getOrder_number() {
		return order_number;
	}
	public void setOrder_number(int order_number) {
		this.order_number = order_number;
	}
	public float getOrder_sum() {
		return order_sum;
	}
	public void setOrder_sum(float order_sum) {
		this.order_sum = order_sum;
	}
}
