/*
 * Abstract integer source with a process-wide default backed by per-thread generators. The
 * companion is a serializable instance without state that forwards every call to that default, so
 * it carries no generator state of its own.
 */
package app.random;

import java.io.Serializable;

public abstract class RandomSource 
{
	private static final RandomSource DEFAULT = new ThreadLocalRandomSource();

	public static final SerializableRandom Companion = new SerializableRandom();

	public static final RandomSource getDefault()
	{
		return RandomSource.DEFAULT;
	}

	public abstract int nextInt();

	public abstract int nextInt(int n);

	public static final class SerializableRandom extends RandomSource implements Serializable 
	{
		private SerializableRandom()
		{
		}

		@Override
		public int nextInt()
		{
			return RandomSource.getDefault().nextInt();
		}

		@Override
		public int nextInt(int n)
		{
			return RandomSource.getDefault().nextInt(n);
		}
	}
}
