/*
 * Runs the system ping command as a child process and turns its text output into listener
 * callbacks, in three modes: a normal or repeated ping, a broadcast ping, and a single-probe trace
 * hop. startPing builds the argument list in the command field and then calls start on a
 * background thread. It calls start once for a counted run, or repeatedly with one ping per
 * process when a timeout is set. start, startBroadcast and startTrace each read the merged output
 * line by line, check the first line as the header, and split each later line on spaces and
 * punctuation to fill a PingResponse. The inherited flags finished, paused, started and crashed
 * are shared between these loops and whatever sets them from outside.
 */
package net.garnelia.tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import net.garnelia.utils.ITmanUtils;

public class PingDirect extends Ping {

	/**
	 * Set by startPing's thread before it calls start, which passes it unchanged to the process
	 * builder.
	 */
	private ArrayList<String> command;

    public PingDirect(String address) {
		super(address);
	}

	public PingDirect(String address, int count, int timeout, int size) {
		super(address, count, timeout, size);
	}

	public PingDirect(String address, int count, int timeout, int size, boolean fragment) {
		super(address, count, timeout, size, fragment);
	}

	/**
	 * Runs one ping process with the current command and reports its lines. Every return reports
	 * ended exactly once, from the header error branch or at the end. The process is read until an
	 * empty line, a pause, the count limit or a timeout-mode reply ends the loop.
	 */
	public void start() {
		boolean fail = false;
        try {
            finished = false;
			startTime = System.currentTimeMillis();
			// Merging stderr into stdout means an error printed by ping arrives as the first line
			// and is caught by the header check below.
			ProcessBuilder pb = new ProcessBuilder().command(command).redirectErrorStream(true);
			Process p = pb.start();
            InputStream in = p.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			
			String line = reader.readLine();
			System.out.println(line);
            
            // A header such as "PING name (addr) 56(84) bytes of data." splits into "PING", the
            // name at index 1, an empty token at 2 left by " (", and the address at 3, which is
            // what started receives.
            String[] result = line.split("[ :=()]");
            if(!result[0].equals("PING")) {
                // started is false in a single counted run and on the first run of a timeout-mode
                // sequence. A bad first header there is fatal and sets crashed so startPing's loop
                // stops; in later runs the same line counts as one failed ping.
                if(!started) {
                    listener.error(line);
                    listener.ended();
                    crashed = true;
                    return;
                } else {
                    listener.failed(line);
                    finished = true;
                }
            } else {
                listener.started(result[1], result[3]);
            }
			
			int ping = 0;
			// Reads replies until the run is finished, paused from outside, or count replies have
			// been seen; a count of 0 or less sets no limit here.
			while(!finished && !paused) {
				if(count > 0 && ping == count) {
					System.out.println();
					break;
				}
				
				line = reader.readLine();
				
				// ping prints an empty line before its statistics, so reaching one means no
				// further reply came; it is reported as a request timeout and ends the loop.
				if(line.length() == 0) {
					listener.failed("Request timeout");
					finished = true;
					fail = true;
					continue;
				}
				System.out.println("LINE: " + line);
				
				// A reply like "64 bytes from name (addr): icmp_seq=1 ttl=55 time=12.3 ms" splits
				// with "bytes" at index 1; any other line, such as an unreachable notice, is
				// passed on whole as a failure.
				result = line.split("[ :=]");

				if(!result[1].equals("bytes")) {	//ping failed
					listener.failed(line);
				} else {
                    PingResponse pingResponse = new PingResponse();
					// Each field is found by its keyword and read from the next token. After
					// "from", a token two places on that holds ")" marks the named form: the name
					// is the next token and the address is cut from inside the brackets. Otherwise
					// the next token is the bare address.
					for (int i = 0; i < result.length; i++) {
						if(result[i].equalsIgnoreCase("from")) {
							if(result[i + 2].contains(")")) {
                                pingResponse.resolvedHostname = result[i + 1];
                                pingResponse.responseIP = result[i + 2].split("[\\( \\)]")[1];
                            } else {
                                pingResponse.responseIP = result[i + 1];
                            }
						} else if(result[i].equals("bytes")) {
							// The byte count is the first token, printed before "bytes".
							pingResponse.bytes = ITmanUtils.parseInt(result[0]);
						} else if(result[i].contains("icmp_seq")) {
							pingResponse.seq = ITmanUtils.parseInt(result[i + 1]);
						} else if(result[i].contains("ttl")) {
							pingResponse.ttl = ITmanUtils.parseInt(result[i + 1]);
						} else if(result[i].contains("time")) {
							pingResponse.time = ITmanUtils.parseFloat(result[i + 1]);
							// The rest of a one-second interval, e.g. time 12.3 gives waittime
							// 987.7, which startPing sleeps before the next single-ping run.
							waittime = 1000 - pingResponse.time;
						}
					}
					listener.success(pingResponse);
				}
				ping++;
				
				// In timeout mode each process sends one ping, so one reply line ends the run.
				if(timeout > 0) {
					finished = true;
				}
			}
            
            // The process is destroyed when the run finished without an empty line or was left
            // by pause; a run left by the count limit is not destroyed here.
            if((finished && !fail) || paused) {
                try {
                    p.destroy();
                } catch(Exception e) {
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
            listener.error(e.toString());
            crashed = true;
		}
        listener.ended();
	}

	/**
	 * Broadcast ping on its own thread. It runs /system/bin/ping with -b and a 60-second interval
	 * against address and reports every reply. Each replying host gets its name from a reverse
	 * lookup, not from the ping output.
	 */
	public void startBroadcast() {
		finished = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
                try {
					ArrayList<String> command = new ArrayList<String>();
					command.add("/system/bin/ping");
					command.add("-b");
					command.add("-i");
					command.add("60");
					command.add(address);

					ProcessBuilder pb = new ProcessBuilder().command(command).redirectErrorStream(true);
					startTime = System.currentTimeMillis();
					Process p = pb.start();
					InputStream in = p.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					
					String line = reader.readLine();
					System.out.println(line);
					String[] result = line.split("[ :=()]");
					// A first line starting with "WARNING", as ping prints for broadcast targets,
					// is skipped so the header is read from the second line.
					if(result[0].equals("WARNING")) {
						line = reader.readLine();
						result = line.split("[ :=()]");
					}
					// A first line that neither starts with PING nor ends in "exceeded" is
					// reported as an error and ends the run before any reply is read.
					if (!result[0].equals("PING") && !result[result.length - 1].equals("exceeded")) {
						listener.error(line);
						listener.ended();
						return;
					}
					listener.started(result[1], result[3]);
					
					// Runs until finished is set from outside or by an empty line, so replies from
					// many hosts keep arriving in one run.
					while(!finished) {
						line = reader.readLine();
						System.out.println("LINE: " + line);
						
						if(line.length() == 0) {
							listener.failed("Request timeout");
							finished = true;
							continue;
						}
						
						result = line.split("[ :=]");

						if(!result[1].equals("bytes")) {
							listener.failed(line);
						} else {
							PingResponse pingResponse = new PingResponse();
							for (int i = 0; i < result.length; i++) {
								if(result[i].equalsIgnoreCase("from")) {
									if(result[i + 2].contains(")")) {
										pingResponse.responseIP = result[i + 2].split("[\\( \\)]")[1];
									} else {
                                        pingResponse.responseIP = result[i + 1];
                                    }

                                    try {
                                        // Reverse lookup of the reply address. When getHostName
                                        // finds no name it returns the address text itself, which
                                        // is stored as null, the same as a failed lookup.
                                        pingResponse.resolvedHostname = InetAddress.getByName(pingResponse.responseIP).getHostName() + "";
                                        if(pingResponse.resolvedHostname.equals(pingResponse.responseIP)) {
                                            pingResponse.resolvedHostname = null;
                                        }
                                    } catch(UnknownHostException e) {
                                        pingResponse.resolvedHostname = null;
                                    }
								} else if(result[i].equals("bytes")) {
									pingResponse.bytes = ITmanUtils.parseInt(result[0]);
								} else if(result[i].contains("icmp_seq")) {
									pingResponse.seq = ITmanUtils.parseInt(result[i + 1]);
								} else if(result[i].contains("ttl")) {
									pingResponse.ttl = ITmanUtils.parseInt(result[i + 1]);
								} else if(result[i].contains("time")) {
									pingResponse.time = ITmanUtils.parseFloat(result[i + 1]);
									waittime = 1000 - pingResponse.time;
								}
							}
							listener.success(pingResponse);
						}
					}
					
					if(finished) {
						try {
							p.destroy();
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
                    listener.error(e.toString());
					e.printStackTrace();
				}
                listener.ended();
			}
		}).start();
	}

	/**
	 * Resets the run flags, then builds the arguments on a new thread: -s only when size is not
	 * negative, -M want always. It then goes one of two ways: timeout mode with -w timeout -c 1
	 * and repeated runs, or a single run with -c count when count is positive.
	 */
	@Override
	public void startPing() {
		finished = false;
		paused = false;
		started = false;
		crashed = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				command = new ArrayList<String>();
                command.add("ping");
                
                if(size > -1) {
                    command.add("-s");
                    command.add("" + size);
                }
                command.add("-M");
                command.add("want");
				
				if(timeout > 0) {
					command.add("-w");
					command.add("" + timeout);
                    command.add("-c");
                    command.add("1");

					command.add(address);

					// with a timeout each process run sends a single ping, so repeat the run here
					if(count > 0) {
						// Counted timeout mode runs up to count single-ping runs, stopped early by
						// a pause or by a crash on the first run.
						for(int i = 0; i < count && !paused && !crashed; i++) {

							waittime = 0;
							start();
							// Marking started after the first run makes later bad headers count as
							// failed pings instead of fatal errors.
							if(!started) {
								started = true;
							}
							// Sleeping fills the rest of the second measured in start. A run with
							// no time reading leaves waittime at 0, and a 1200 ms reply gives a
							// negative value, so in both cases the next run starts at once.
							if(waittime > 0) {
								try {
									Thread.sleep((int)waittime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// With no count, single-ping runs repeat until paused or crashed.
						while(!paused && !crashed) {

							waittime = 0;
							start();
							if(!started) {
								started = true;
							}
							if(waittime > 0) {
								try {
									Thread.sleep((int)waittime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

					}
				} else {
					if(count > 0) {
						command.add("-c");
						command.add("" + count);
					}
					
					command.add(address);

					// Without a timeout one process does the whole run, ending after count replies
					// or, for count 0 or less, only when paused or finished is set.
					start();
				}
			}
		}).start();
	}

    /**
     * Sends one probe with an optional ttl limit and reads one answer, to trace one hop: a reply
     * from the target or a time-to-live-exceeded notice from a router on the path. The first
     * answer is reported and ends the run.
     */
    public void startTrace() {
        finished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> command = new ArrayList<String>();
                    command.add("/system/bin/ping");
                    if(ttl > 0) {
                        command.add("-t");
                        command.add("" + ttl);
                    }
                    if(timeout > 0) {
                        command.add("-w");
                        command.add("" + timeout);
                    }
                    command.add("-c");
                    command.add("1");
                    command.add(address);

                    ProcessBuilder pb = new ProcessBuilder().command(command).redirectErrorStream(true);
                    startTime = System.currentTimeMillis();
                    Process p = pb.start();
                    InputStream in = p.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line = reader.readLine();
                    System.out.println(line);
                    String[] result = line.split("[ :=()]");
                    if (!result[0].equals("PING") && !result[result.length - 1].equals("exceeded")) {
                        listener.error(line);
                        listener.ended();
                        return;
                    }
                    listener.started(result[1], result[3]);

                    while(!finished) {
                        line = reader.readLine();
                        // endTime is taken right after the blocking read so the fallback
                        // round-trip time spans process start to the answer.
                        endTime = System.currentTimeMillis();
                        // finished may be set from outside while the read blocks; the late line is
                        // then dropped.
                        if(finished) {
                            break;
                        }
                        System.out.println(line);

                        // An empty line means no answer came within the wait; it is reported
                        // through timeout rather than failed.
                        if(line.length() == 0) {
                            finished = true;
                            listener.timeout();
                            continue;
                        }

                        result = line.split("[ :=()]");

                        if(!result[1].equals("bytes") && !result[result.length - 1].equals("exceeded")) {
                            listener.failed(line);
                        } else {
                            PingResponse pingResponse = new PingResponse();
                            // Fallback time for exceeded notices, which carry no time field; a
                            // reply's own time replaces it below.
                            pingResponse.time = endTime - startTime;

                            for (int i = 0; i < result.length; i++) {
                                if(result[i].equalsIgnoreCase("from")) {
                                    // Both named forms are matched by where icmp_seq falls. "From
                                    // name (addr) icmp_seq=1 ..." puts it 5 tokens after "From",
                                    // and "64 bytes from name (addr): icmp_seq=1 ..." puts it 6
                                    // after "from" because "): " leaves two empty tokens. In both
                                    // the name is 1 and the address 3 tokens on.
                                    if(result[i + 5].equals("icmp_seq") || result[i + 6].equals("icmp_seq")) {
                                        pingResponse.resolvedHostname = result[i + 1];
                                        pingResponse.responseIP = result[i + 3];
                                    } else if(result[i + 2].contains(")")) {
                                        pingResponse.resolvedHostname = result[i + 1];
                                        pingResponse.responseIP = result[i + 2].split("()")[0];
                                    } else {
                                        // A bare address, as in "From addr icmp_seq=1 Time to live
                                        // exceeded", gets its name by reverse lookup, null when
                                        // none is found.
                                        pingResponse.responseIP = result[i + 1];

                                        try {
                                            pingResponse.resolvedHostname = InetAddress.getByName(pingResponse.responseIP).getHostName() + "";
                                            if(pingResponse.resolvedHostname.equals(pingResponse.responseIP)) {
                                                pingResponse.resolvedHostname = null;
                                            }
                                        } catch(UnknownHostException e) {
                                            pingResponse.resolvedHostname = null;
                                        }
                                    }
                                } else if(result[i].contains("icmp_seq")) {
                                    pingResponse.seq = ITmanUtils.parseInt(result[i + 1]);
                                } else if(result[i].contains("ttl")) {
                                    pingResponse.ttl = ITmanUtils.parseInt(result[i + 1]);
                                } else if(result[i].contains("time")) {
                                    // contains is case-sensitive, so the "Time" in an exceeded
                                    // notice does not match and the fallback time stays.
                                    pingResponse.time = ITmanUtils.parseFloat(result[i + 1]);
                                }
                            }
                            // Tells callers the answer came from a hop before the target rather
                            // than from the target itself.
                            pingResponse.exceeded = result[result.length - 1].equals("exceeded");
                            listener.success(pingResponse);
                            finished = true;
                        }
                    }

                } catch (Exception e) {
                    listener.error(e.toString());
                    e.printStackTrace();
                }
                listener.ended();
            }
        }).start();
    }
}
