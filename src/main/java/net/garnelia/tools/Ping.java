/*
 * Holds the settings and running statistics of one ping run, and leaves the actual sending of
 * pings to subclasses through startPing. Subclasses report progress to the PingListener given to
 * setListener. stop calls that listener's ended method, so a listener must be set first.
 * updateSuccess and updateFailed fold each reply or failure into the values the getters return.
 */
package net.garnelia.tools;

public abstract class Ping
{
	protected int count;
	protected int timeout;
	protected int ttl;
	protected boolean fragment;
	protected int size;

	protected int total;
	protected float average;
	protected float stdDev;
	protected float min;
	protected float max;
	protected float loss;
	protected int numFailed;
	protected int numSuccesses;

	protected String address;
	protected String ip;

	protected PingListener listener;

	protected long startTime;
	protected long endTime;
	protected boolean paused;
	protected boolean finished;
	protected boolean started;
	protected boolean crashed;

	protected float waittime;

	public float getAverage()
	{
		return average;
	}

	public String getAddress()
	{
		return address + " (" + ip + ")";
	}

	public int getCount()
	{
		return count;
	}

	public float getLoss()
	{
		return loss;
	}

	public float getMax()
	{
		return max;
	}

	public float getMin()
	{
		return min;
	}

	public int getNumFailed()
	{
		return numFailed;
	}

	public int getNumSuccesses()
	{
		return numSuccesses;
	}

	public int getNumTotal()
	{
		return numSuccesses + numFailed;
	}

	public float getStdDev()
	{
		return stdDev;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setIP(String IP)
	{
		ip = IP;
	}

	public void setListener(PingListener listener)
	{
		this.listener = listener;
	}

	public void setPausedCount(int pausedCount)
	{
		count = pausedCount;
	}

	public Ping(String address)
	{
		this.address = address;
	}

	/**
	 * Leaves size at 0 and fragment false, while the other full constructor leaves ttl at 0.
	 */
	public Ping(String address, int count, int timeout, int ttl)
	{
		this.address = address;
		this.count = count;
		this.timeout = timeout;
		this.ttl = ttl;
		numFailed = 0;
		numSuccesses = 0;
		max = 0;
		min = 0;
		total = 0;
		stdDev = 0;
		average = 0;
	}

	public Ping(String address, int count, int timeout, int size, boolean fragment)
	{
		this.address = address;
		this.count = count;
		this.timeout = timeout;
		this.size = size;
		this.fragment = fragment;
		numFailed = 0;
		numSuccesses = 0;
		max = 0;
		min = 0;
		total = 0;
		stdDev = 0;
		average = 0;
	}

	public abstract void startPing();

	public void stop()
	{
		paused = true;
		listener.ended();
	}

	public void updateFailed()
	{
		numFailed++;
		// The cast happens before the division so the loss keeps its fraction; 1 failure and 3
		// successes give 25.0.
		loss = (float) numFailed / (numSuccesses + numFailed) * 100;
	}

	public void updateSuccess(PingResponse response)
	{
		numSuccesses++;

		if(max < response.time)
			max = response.time;

		// min starts at 0, so the first success must set it directly, or min would stay 0.
		if(numSuccesses == 1 || min > response.time)
			min = response.time;

		total += response.time;
		// Rebuilds the mean of the squared times from the old stdDev and old average, so this must
		// run before average is updated. Times of 10 then 20 give 250 here, an average of 15, and
		// sqrt(250 - 225) = 5.
		stdDev = ((numSuccesses - 1) * (stdDev * stdDev + average * average) + response.time * response.time) / numSuccesses;
		// The float cast keeps the fraction, so a total of 25 over 2 gives 12.5.
		average = (float) total / numSuccesses;
		stdDev = (float) Math.sqrt(stdDev - average * average);
		loss = (float) numFailed / (numSuccesses + numFailed) * 100;
	}
}
