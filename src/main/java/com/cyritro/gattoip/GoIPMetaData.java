/*
 * Holds the limits a value carries: description, units code, minimum, maximum, step and maximum
 * length, all set once by the constructor and read back through getters with no checks or derived
 * values.
 */
package com.cyritro.gattoip;

/**
 * Data class.
 */
public class GoIPMetaData
{

	private long m_maxLength;
	
	private String m_description;
	
	private double m_maxValue;
	
	private long m_units;
	
	private double m_minValue;
	
	private double m_stepValue;
	
	public GoIPMetaData(String description, long units, double minValue, double maxValue, double stepValue, long maxLength)
	{
		m_description	= description;
		m_units			= units;	
		m_minValue		= minValue;	
		m_maxValue		= maxValue;	
		m_stepValue		= stepValue;
		m_maxLength		= maxLength;
	}
	
	public String getDescription()
	{
		return m_description;
	}
	
	public long getMaxLength()
	{
		return m_maxLength;
	}
	
	public double getMaxValue()
	{
		return m_maxValue;
	}
	
	public double getMinValue()
	{
		return m_minValue;
	}
	
	public double getStepValue()
	{
		return m_stepValue;
	}
	
	public long getUnits()
	{
		return m_units;
	}
}
