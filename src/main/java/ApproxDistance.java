public final class ApproxDistance
{
	/*
	 * Fast algorithm to compute the approximate distance without square roots.
	 */
	
	public static int approxDistance(int dx, int dy)
	{
		// Example: dx 3, dy -4 gives (4*246 + 3*102) >> 8 = 1290 >> 8 = 5.
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		
		int min, max;
		if (dx < dy)
		{
			min = dx; max = dy;
		}
			else
		{
			min = dy; max = dx;
		}
		
		// coefficients equivalent to ( 123/128 * max ) and ( 51/128 * min )
		return ((max << 8) + (max << 3) - (max << 4) - (max << 1) +
				(min << 7) - (min << 5) + (min << 3) - (min << 1)) >> 8;
	}
}
