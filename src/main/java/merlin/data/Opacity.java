/*
 * Holds one float opacity; it equals any IOpacity with exactly the same value, and toString shows
 * it as a rounded percentage, so 0.456 prints as "46%".
 */
package merlin.data;

import java.io.Serializable;

/**
 * A uniform opacity value.
 */
public class Opacity implements IOpacity, Serializable
{
	static final long serialVersionUID = 1L;

	private final float d_value;

	public Opacity(float value)
	{ d_value = value; }

	@Override
	public float getValue()
	{ return d_value; }

	@Override
	public boolean equals(Object o)
	{ return o instanceof IOpacity && ((IOpacity)o).getValue() == d_value; }

	@Override
	public int hashCode()
	{ return Float.hashCode(d_value); }

	@Override
	public String toString()
	{ return Integer.toString(Math.round(d_value * 100f)) + "%"; }
}
