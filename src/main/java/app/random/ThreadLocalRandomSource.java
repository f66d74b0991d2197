/*
 * Gives each thread its own Random, created on that thread's first call through initialValue, so
 * generators are never shared between threads.
 */
package app.random;

import java.util.Random;

public final class ThreadLocalRandomSource extends AbstractRandom 
{
	private final RandomStorage implStorage = new RandomStorage();

	@Override
	public Random getRandom()
	{
		return implStorage.get();
	}

	public static final class RandomStorage extends ThreadLocal<Random> 
	{
		RandomStorage()
		{
		}

		@Override
		protected Random initialValue()
		{
			return new Random();
		}
	}
}
