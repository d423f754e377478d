package cern.accsoft.security.rba.obsolete;

import cern.accsoft.commons.util.Assert;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Iterates over a list of servers in a random order, skipping duplicates.
 */
@Deprecated
public class Shuffler implements Iterator<String> {

	/**
	 * One generator is shared by all instances. SecureRandom picks each next position.
	 */
	private static final Random _random = new SecureRandom();

	private final String[] items;
	private int index = 0;

	/**
	 * Shuffles the elements of the param, so that the returned servers are returned in a random order
	 * 
	 * @param servers
	 *            input array of servers
	 */
	public Shuffler(final String[] servers) {
		this(Arrays.asList(servers));
	}

	/**
	 * Shuffles the elements of the param, so that the returned servers are returned in a random order
	 * 
	 * @param servers
	 *            input list of servers
	 */
	public Shuffler(final List<String> servers) {
		Assert.notEmpty(servers);
		// Elements are removed while shuffling, so the work is done on a copy. The list from
		// Arrays.asList is fixed-size, and the caller's list is left untouched.
		List<String> serversList = new ArrayList<String>(servers);

		List<String> randomList = new ArrayList<String>(serversList.size());
		// Each pass takes a random remaining element and drops repeats, so ["a","b","a"] yields
		// two items in random order.
		while (!serversList.isEmpty()) {
			String server = serversList.remove(_random.nextInt(serversList.size()));
			if (!randomList.contains(server)) {
				randomList.add(server);
			}
		}

		this.items = randomList.toArray(new String[randomList.size()]);
	}

	@Override
	public boolean hasNext() {
		return index < items.length;
	}

	@Override
	public String next() {
		return items[index++];
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
