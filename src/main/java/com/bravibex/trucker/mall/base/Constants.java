/*
 * Declares no constants; both the outer interface and the nested UserCenter are empty.
 */
package com.bravibex.trucker.mall.base;

/**
 * Marker shared by the services and the user centre screens; none of them reads a member from it.
 */
public interface Constants {

	interface UserCenter {
	}
}
