/*
 * Random source that forwards both nextInt calls to whatever Random the subclass returns on each
 * call.
 */
package app.random;

import java.util.Random;

public abstract class AbstractRandom extends RandomSource
{
	public abstract Random getRandom();

	@Override
	public int nextInt()
	{
		return getRandom().nextInt();
	}

	@Override
	public int nextInt(int n)
	{
		return getRandom().nextInt(n);
	}
}
