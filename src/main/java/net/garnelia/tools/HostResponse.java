/*
 * Holds the ping responses collected for one host.
 */
package net.garnelia.tools;

import java.util.ArrayList;

class HostResponse
{
	public ArrayList<PingResponse> pingResponses;

	public HostResponse()
	{
		pingResponses = new ArrayList<PingResponse>();
	}
}
