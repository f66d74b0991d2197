/*
 * Creates an empty parameter holder backed by a new list.
 */
package app.params;

public final class ParameterHolderFactory 
{
	public static ParameterHolder createParameters()
	{
		return new ParameterHolder();
	}
}
