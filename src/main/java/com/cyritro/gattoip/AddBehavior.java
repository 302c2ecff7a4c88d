package com.cyritro.gattoip;

/**
 * Chooses what happens when a device that conflicts with one already in the manager is added.
 */
public enum AddBehavior
{
	/**
	 * If there is a conflicting/duplicate GATT-over-IP device already in the manager, use this option
	 * to replace the item in the manager with the new parameter.
	 */
	REPLACE_OLD,

	/** 
	 * If there is a conflicting/duplicate GATT-over-IP device already in the manager, this option will
	 * result in the new parameter being ignored and the old instance being used.
	 */
	IGNORE_NEW,

	/** 
	 * If there is a conflicting/duplicate GATT-over-IP device already in the manager, use this option
	 * to cause both instances to be in the manager.
	 */
	ALLOW_ALL;
}
