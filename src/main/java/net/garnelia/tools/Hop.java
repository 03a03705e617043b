/*
 * Groups the host names and host responses collected for one hop.
 */
package net.garnelia.tools;

import java.util.ArrayList;

class Hop
{
	public ArrayList<String> hosts;
	public ArrayList<HostResponse> hostResponses;
	
	public Hop()
	{
		hosts = new ArrayList<String>();
		hostResponses = new ArrayList<HostResponse>();
	}
}
